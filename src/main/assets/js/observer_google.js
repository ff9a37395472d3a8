function () {
  var last = '', done = false, settle = null;
  function spans() {
    var l = document.querySelectorAll('#result_box, .tlid-translation, .result-container, span[jsname=W297wb]'), h = '';
    for (var i = 0; i < l.length; i++) {
      var t = l[i].textContent.trim();
      if (t) h += '<span>' + encodeURIComponent(t) + '</span>';
    }
    return h;
  }
  function finish() {
    if (done) return;
    done = true;
    observer.disconnect();
    location.href = 'dbevent://onLoaded&' + last;
  }
  function check() {
    var h = spans();
    if (done || !h || h == last) return;
    last = h;
    location.href = 'dbevent://onDivContentChange&' + h;
    clearTimeout(settle);
    settle = setTimeout(finish, 1500);
  }
  var observer = new MutationObserver(check);
  observer.observe(document.body, {childList: true, subtree: true, characterData: true});
  check();
  setTimeout(finish, 10000);
}

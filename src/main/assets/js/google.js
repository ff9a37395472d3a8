function registerGTEvents() {
  var last = '';
  new MutationObserver(function () {
    var l = document.querySelectorAll('#result_box, .tlid-translation, .result-container, span[jsname=W297wb]'), h = '';
    for (var i = 0; i < l.length; i++) {
      if (l[i].textContent.trim()) h += '<span>' + encodeURIComponent(l[i].textContent.trim()) + '</span>';
    }
    if (h && h != last) {
      last = h;
      location.href = 'dbevent://onDivContentChange&' + h;
    }
  }).observe(document.body, {childList: true, subtree: true, characterData: true});
}

var dbq = [];
function dbSend(name, arg) {
  if (window.dbFlashCard) return;
  dbq.push('dbevent://' + name + (arg == null ? '' : '&' + encodeURIComponent(arg)));
  if (dbq.length == 1) dbNext();
}
function dbNext() {
  location.href = dbq[0];
  setTimeout(function () {
    dbq.shift();
    if (dbq.length) dbNext();
  }, 50);
}
function dbWords(text, at) {
  var re = /\S+/g, m, w = [];
  while ((m = re.exec(text))) w.push(m);
  for (var i = 0; i < w.length; i++) {
    if (at >= w[i].index && at <= w[i].index + w[i][0].length) {
      return [i > 0 ? w[i - 1][0] : '', w[i][0], i + 1 < w.length ? w[i + 1][0] : ''];
    }
  }
  return null;
}
function dbTap(e) {
  if (e.target.closest('a,input,button,select,textarea,img,[onclick]')) return;
  var r = document.caretRangeFromPoint(e.clientX, e.clientY);
  if (!r || r.startContainer.nodeType != 3) return;
  var w = dbWords(r.startContainer.data, r.startOffset);
  if (w) dbSend('webview_onWLinkClicked', JSON.stringify(w));
}
function switchToTapMode() {
  if (!window.dbTapOn) {
    window.dbTapOn = true;
    document.addEventListener('click', function (e) { dbTap(e); });
  }
  dbSend('webview_switchToTapModeDone');
}

var hiddenDicts = [];
var SPEAKER = '\uD83D\uDD0A';
function byId(id) { return document.getElementById(id); }
function show(el, on) { if (el) el.style.display = on ? 'block' : 'none'; }
function each(sel, f) {
  var l = document.querySelectorAll(sel);
  for (var i = 0; i < l.length; i++) f(l[i]);
}
function prepareButtons() {
  each('input.b-sspk,input.b-sspk-ex,input.button-dict-speaker', function (b) {
    if (b.type != 'button') { b.type = 'button'; b.value = SPEAKER; }
  });
}
function setCollapsed(id, hide) {
  var d = byId(id), t = d && d.querySelector('.toggle');
  show(byId('meaning-' + id), !hide);
  if (t) t.textContent = hide ? '+' : '\u2212';
  var i = hiddenDicts.indexOf(id);
  if (hide && i < 0) hiddenDicts.push(id);
  if (!hide && i >= 0) hiddenDicts.splice(i, 1);
}
function setMeaningContent(html, hidden) {
  byId('content').innerHTML = html;
  var h = [];
  try { h = JSON.parse(hidden); } catch (e) {}
  hiddenDicts = [];
  for (var i = 0; i < h.length; i++) setCollapsed(h[i], true);
  prepareButtons();
  showFirstAllTab();
  dbSend('onMeaningLoaded');
}
function headClicked(e) {
  var id = e.target.closest('.dict').id, c = e.target.className;
  if (c == 'toggle') {
    var hide = hiddenDicts.indexOf(id) < 0;
    setCollapsed(id, hide);
    dbSend(hide ? 'onMeaningHidden' : 'onMeaningShown', id);
  } else if (c == 'up') {
    dbSend('onMoveUpButtonClicked', id);
  } else {
    dbSend('webview_onDictTitleClicked', id);
  }
}
function showDictMeaning(id) { show(byId(id), true); }
function hideDictMeaning(id) { show(byId(id), false); }
function showOnlineDict(defId, html, dictId, meaningId) {
  var d = byId(defId) || byId(meaningId);
  if (d) d.innerHTML = html;
  showDictMeaning(dictId);
  if (hiddenDicts.indexOf(dictId) < 0) show(byId(meaningId), true);
  prepareButtons();
}
function showDictionaryMeaningWithId(id) {
  showDictMeaning(id);
  if (hiddenDicts.indexOf(id) >= 0) {
    setCollapsed(id, false);
    dbSend('onMeaningShown', id);
  }
}
function jumpToSelectDict(id) {
  showFirstAllTab();
  if (byId(id)) byId(id).scrollIntoView(true);
}
function showOtherTab(html) {
  byId('other').innerHTML = html;
  show(byId('content'), false);
  show(byId('other'), true);
  prepareButtons();
}
function showPicTab(html) { showOtherTab(html); }
function showFirstAllTab() {
  show(byId('other'), false);
  show(byId('content'), true);
}
function updatePicDictWithURL(url) {
  each('#wikipic-def img', function (img) { img.src = url; });
}
function showOptionContent() { show(byId('options'), true); }
function scrollToTopPage() { window.scrollTo(0, 0); }
function onDictSpeakerClicked(id) { dbSend('onDictSpeakerClicked', id); }
function setBusy(sel, match, busy) {
  each(sel, function (b) { if (match(b)) b.value = busy ? '\u2026' : SPEAKER; });
}
function dictSpeaker(id) {
  return function (b) { return (b.getAttribute('onclick') || '').indexOf('"' + id + '"') >= 0; };
}
function langSpeaker(lang) {
  return function (b) { var p = b.closest('[lang]'); return p && p.lang == lang; };
}
function onSoundLoading(id) { setBusy('input.button-dict-speaker', dictSpeaker(id), true); }
function onSoundLoaded(id) { setBusy('input.button-dict-speaker', dictSpeaker(id), false); }
function onSoundLoadingExt(lang) { setBusy('input.b-sspk-ex', langSpeaker(lang), true); }
function onSoundLoadedExt(lang) { setBusy('input.b-sspk-ex', langSpeaker(lang), false); }
function wlinkClicked(el) {
  function w(x) { return x && x.getAttribute('onclick') ? x.textContent.trim() : ''; }
  dbSend('webview_onWLinkClicked', JSON.stringify([w(el.previousElementSibling), el.textContent.trim(), w(el.nextElementSibling)]));
}
function getDictMeaningAsText(id) {
  var d = byId(id), m = byId('meaning-' + id);
  if (!d || !m) return '';
  return (d.querySelector('.title').innerText + ' ' + m.innerText).replace(/\s+/g, ' ').trim();
}
function setFlashCardMode() {
  window.dbFlashCard = true;
  document.body.className = 'flashcard';
}
function showFlashCardIndicator(id) { show(byId(id), true); }
function hideFlashCardIndicator(id) { show(byId(id), false); }
document.addEventListener('click', function (e) {
  var t = e.target, p = t.closest('[lang]');
  if (t.classList.contains('b-sspk-ex') && p) {
    dbSend('webview_onExSpeakerClicked', JSON.stringify({lang: p.lang}));
  } else if (t.classList.contains('b-sspk') && p) {
    dbSend('webview_onTranslatorSpeakerClicked', JSON.stringify({lang: p.lang, sentences: p.textContent.trim()}));
  } else if (t.nodeName == 'IMG' && t.closest('#wikipic-def') && t.src) {
    dbSend('changePictureImage', t.src);
  }
});

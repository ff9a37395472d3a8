function () {
  var tries = 0;
  function urls() {
    var l = document.getElementsByTagName('img'), r = [];
    for (var i = 0; i < l.length && r.length < MAX_COUNT; i++) {
      var u = l[i].getAttribute('data-src') || l[i].src;
      if (u && u.indexOf('http') == 0 && u.indexOf('/images/branding') < 0 && u.indexOf('favicon') < 0 && r.indexOf(u) < 0) r.push(u);
    }
    return r;
  }
  function look() {
    var r = urls();
    if (r.length || ++tries >= 5) {
      location.href = 'dbevent://onLoaded&' + encodeURIComponent(JSON.stringify({items: r}));
    } else {
      setTimeout(look, 1000);
    }
  }
  look();
}

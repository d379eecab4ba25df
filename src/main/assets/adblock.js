// Marking a page element as an ad by hand, and hiding the elements marked before.
(function () {
  if (window.AdSelect) return;
  var selected = null;
  function onTouch(e) {
    e.preventDefault();
    e.stopPropagation();
    if (selected) selected.style.outline = '';
    selected = e.target;
    selected.style.outline = '2px solid red';
  }
  window.AdSelect = {
    selectAdElement: function () {
      document.addEventListener('click', onTouch, true);
    },
    getSelectAdElement: function () {
      if (!selected) return null;
      return JSON.stringify({
        tid: selected.id || '', tag: selected.tagName, src: selected.getAttribute('src') || '',
        href: selected.getAttribute('href') || '', cotent: (selected.textContent || '').trim().substring(0, 50)
      });
    },
    completeAdSelect: function () {
      document.removeEventListener('click', onTouch, true);
      if (!selected) return;
      var data = window.AdSelect.getSelectAdElement();
      selected.style.display = 'none';
      selected = null;
      if (window.adBlocker) window.adBlocker.markAd(data);
    }
  };
  window.autoBlockUserAd = function (tid, tag, src, href, cotent) {
    var list = tid ? [document.getElementById(tid)] : document.getElementsByTagName(tag || '*');
    for (var i = 0; i < list.length; i++) {
      var el = list[i];
      if (!el) continue;
      if (src && el.getAttribute('src') !== src) continue;
      if (href && el.getAttribute('href') !== href) continue;
      if (!tid && !src && !href && cotent && (el.textContent || '').trim().indexOf(cotent) !== 0) continue;
      el.style.display = 'none';
    }
  };
})();

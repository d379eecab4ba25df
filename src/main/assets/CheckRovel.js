// Novel pages: finds a novel shown on a search result page (window.SharkBrowser.getBdSearcNovel).
window.SharkBrowser = window.SharkBrowser || {};
window.SharkBrowser.getBdSearcNovel = function () {
  var card = document.querySelector('[data-module="novel"], .c-result[srcid*="novel"]');
  if (!card) return null;
  var link = card.querySelector('a[href]');
  var title = card.querySelector('h3, .c-title');
  return { name: title ? title.textContent.trim() : '', url: link ? link.href : '' };
};

// The page's icon address: its <link rel="icon"> or the site's /favicon.ico.
(function () {
  var links = document.getElementsByTagName('link');
  for (var i = 0; i < links.length; i++) {
    if ((links[i].rel || '').toLowerCase().indexOf('icon') >= 0 && links[i].href) return links[i].href;
  }
  return location.origin + '/favicon.ico';
})();

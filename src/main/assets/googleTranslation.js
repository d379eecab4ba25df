// Page translation: opens the page through the translation site in the given language.
window.$ZJZYTRANSLATION = {
  translationWithLanguage: function (language) {
    location.href = 'https://translate.google.com/translate?sl=auto&tl=' + encodeURIComponent(language) +
      '&u=' + encodeURIComponent(location.href);
  }
};

// Fills the login form of the page: fillLoginForm(account, pwd).
window.fillLoginForm = function (account, pwd) {
  var p = document.querySelector('input[type=password]');
  if (!p || !p.form) return;
  var a = p.form.querySelector('input[type=text], input[type=email], input[type=tel], input:not([type])');
  if (a) a.value = account;
  p.value = pwd;
};

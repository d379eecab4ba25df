// Finds the login form of the page: returns {account, pwd} of its fields, or null.
(function () {
  var pwd = document.querySelector('input[type=password]');
  if (!pwd || !pwd.form) return null;
  var account = pwd.form.querySelector('input[type=text], input[type=email], input[type=tel], input:not([type])');
  return { account: account ? account.value : '', pwd: pwd.value };
})();

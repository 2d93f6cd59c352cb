// Saves the text of the editor (the component of id mrules_editor) as the file ruleset.txt.
window.saveRuleset = function() {
  var editor = document.getElementById("mrules_editor").querySelector(".ace_editor").env.editor;
  saveAs(new Blob([editor.getValue()], { type: "text/plain;charset=utf-8" }), "ruleset.txt");
};

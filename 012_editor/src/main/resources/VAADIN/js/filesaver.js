// Saves a Blob as a file through a download link: saveAs(blob, fileName).
window.saveAs = function(blob, fileName) {
  var link = document.createElement("a");
  link.href = URL.createObjectURL(blob);
  link.download = fileName;
  document.body.appendChild(link);
  link.click();
  document.body.removeChild(link);
  setTimeout(function() {
    URL.revokeObjectURL(link.href);
  }, 1000);
};

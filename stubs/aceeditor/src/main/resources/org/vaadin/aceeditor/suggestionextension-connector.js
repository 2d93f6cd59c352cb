// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: the browser side of SuggestionExtension.
window.org_vaadin_aceeditor_SuggestionExtension = function() {
  var self = this;
  var host = this.getElement(this.getParentId());
  var popup = null;
  var list = null;
  var description = null;
  var items = [];
  var selected = 0;

  var editorOf = function() {
    return host.querySelector(".ace_editor").env.editor;
  };

  // A percentage is of the popup's default size, in pixels.
  var size = function(value, base) {
    return /%$/.test(value) ? (base * parseFloat(value) / 100) + "px" : value;
  };

  var close = function() {
    if (popup) {
      document.body.removeChild(popup);
      popup = null;
    }
  };

  var select = function(index) {
    selected = (index + items.length) % items.length;
    for (var i = 0; i < list.childNodes.length; i++) {
      list.childNodes[i].style.background = i === selected ? "#cfe3ff" : "";
    }
    list.childNodes[selected].scrollIntoView({ block: "nearest" });
    if (description) {
      description.innerHTML = items[selected].description;
    }
  };

  var choose = function() {
    if (!items[selected].disabled) {
      var index = selected;
      close();
      self.apply(index);
    }
  };

  var request = function() {
    var editor = editorOf();
    var doc = editor.session.getDocument();
    self.suggest(editor.getValue(),
        doc.positionToIndex(editor.selection.getSelectionAnchor()),
        doc.positionToIndex(editor.selection.getSelectionLead()));
  };

  this.showSuggestions = function(suggestions) {
    close();
    items = suggestions;
    if (items.length === 0) {
      return;
    }
    var state = this.getState();
    var editor = editorOf();
    var lead = editor.selection.getSelectionLead();
    var at = editor.renderer.textToScreenCoordinates(lead.row, lead.column);

    popup = document.createElement("div");
    popup.className = "ace-suggestion-popup";
    popup.style.cssText = "position:fixed;z-index:30000;display:flex;background:#fff;border:1px solid #aaa;"
        + "box-shadow:0 2px 6px rgba(0,0,0,.3);font:13px monospace;";
    popup.style.left = at.pageX + "px";
    popup.style.top = (at.pageY + editor.renderer.lineHeight) + "px";
    // Clicks in the popup leave the focus in the editor.
    popup.addEventListener("mousedown", function(e) {
      e.preventDefault();
      e.stopPropagation();
    });

    list = document.createElement("div");
    list.style.cssText = "overflow:auto;";
    list.style.width = size(state.popupWidth, 300);
    list.style.height = size(state.popupHeight, 200);
    items.forEach(function(item, i) {
      var row = document.createElement("div");
      row.style.cssText = "padding:1px 4px;cursor:pointer;white-space:nowrap;" + (item.disabled ? "color:#999;" : "");
      row.textContent = item.display;
      var group = document.createElement("span");
      group.style.cssText = "float:right;margin-left:1em;color:#888;";
      group.textContent = item.group;
      row.appendChild(group);
      row.addEventListener("click", function() {
        select(i);
        choose();
      });
      list.appendChild(row);
    });
    popup.appendChild(list);

    description = null;
    if (state.showDescriptions) {
      description = document.createElement("div");
      description.style.cssText = "overflow:auto;padding:2px 6px;border-left:1px solid #ccc;";
      description.style.width = size(state.popupDescriptionWidth, 300);
      description.style.height = list.style.height;
      popup.appendChild(description);
    }
    document.body.appendChild(popup);
    select(0);
  };

  // Captured before Ace's text input sees the keys.
  host.addEventListener("keydown", function(e) {
    if (popup) {
      if (e.key === "ArrowDown") {
        select(selected + 1);
      } else if (e.key === "ArrowUp") {
        select(selected - 1);
      } else if (e.key === "Enter" || e.key === "Tab") {
        choose();
      } else if (e.key === "Escape") {
        close();
      } else {
        close();
        return;
      }
      e.preventDefault();
      e.stopPropagation();
    } else if (e.ctrlKey && e.code === "Space") {
      e.preventDefault();
      e.stopPropagation();
      request();
    }
  }, true);
  host.addEventListener("keyup", function(e) {
    if (e.key === "." && self.getState().suggestOnDot) {
      request();
    }
  });
  host.addEventListener("mousedown", close, true);
  this.onUnregister = close;
};

// Stand-in for the AceEditor add-on (org.vaadin.aceeditor), which no registry serves: the browser side of AceEditor.
window.org_vaadin_aceeditor_AceEditor = function() {
  var self = this;
  var Range = ace.require("ace/range").Range;

  // Ace gets a child element: Vaadin rewrites the class names of the component's own element.
  var container = document.createElement("div");
  container.style.width = "100%";
  container.style.height = "100%";
  this.getElement().appendChild(container);
  var editor = ace.edit(container);
  var session = editor.session;
  var doc = session.getDocument();

  // True while a value from the server is put in, so that it is not sent back.
  var applying = false;
  var valueSeq = null;
  var timer = null;
  var markers = [];
  var markersJson = null;
  var annotationsJson = null;

  var send = function() {
    clearTimeout(timer);
    timer = null;
    self.changed(session.getValue(),
        doc.positionToIndex(editor.selection.getSelectionAnchor()),
        doc.positionToIndex(editor.selection.getSelectionLead()));
  };
  var schedule = function() {
    if (!applying) {
      clearTimeout(timer);
      timer = setTimeout(send, 300);
    }
  };
  session.on("change", schedule);
  editor.selection.on("changeCursor", schedule);
  editor.selection.on("changeSelection", schedule);
  editor.on("blur", function() {
    if (timer) {
      send();
    }
  });

  this.onStateChange = function() {
    var state = this.getState();
    editor.setReadOnly(state.readOnly === true || state.enabled === false);

    if (state.valueSeq !== valueSeq) {
      valueSeq = state.valueSeq;
      applying = true;
      editor.setValue(state.value, -1);
      var anchor = doc.indexToPosition(state.selStart);
      var lead = doc.indexToPosition(state.selEnd);
      if (Range.comparePoints(anchor, lead) <= 0) {
        editor.selection.setRange(Range.fromPoints(anchor, lead), false);
      } else {
        editor.selection.setRange(Range.fromPoints(lead, anchor), true);
      }
      applying = false;
    }

    var json = JSON.stringify(state.markers);
    if (json !== markersJson) {
      markersJson = json;
      markers.forEach(function(marker) {
        session.removeMarker(marker.id);
        if (marker.range.start.detach) {
          marker.range.start.detach();
          marker.range.end.detach();
        }
      });
      markers = (state.markers || []).map(function(m) {
        var range = new Range(m.range.row1, m.range.col1, m.range.row2, m.range.col2);
        if (m.onChange === "ADJUST") {
          // Anchors move with the text edited around them.
          range.start = doc.createAnchor(range.start);
          range.end = doc.createAnchor(range.end);
        }
        return { id: session.addMarker(range, m.cssClass, m.type, m.inFront), range: range };
      });
    }

    json = JSON.stringify(state.rowAnnotations);
    if (json !== annotationsJson) {
      annotationsJson = json;
      session.setAnnotations((state.rowAnnotations || []).map(function(a) {
        return { row: a.row, column: 0, text: a.annotation.message, type: a.annotation.type };
      }));
    }
  };

  this.addResizeListener(this.getElement(), function() {
    editor.resize();
  });
};

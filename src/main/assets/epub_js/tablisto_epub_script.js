/*
 * Page script of a reflowable EPUB chapter (EpubCssBuilder) and of an article chapter
 * (ChapterStyler), shown in EpubFluidCustomScrollingWebView. The Java side scrolls the WebView
 * itself; this script measures the laid-out chapter, finds positions in it and answers through
 * the "YMEpubFluidWebView" interface (EpubWebAppInterface).
 */

var tablistoOpenFontStyleId = "tablisto_open_font";
var tablistoFontFamilyStyleId = "tablisto_font_family";

/* Paged chapters flow into CSS columns; a chapter without columns scrolls vertically. */
function tablistoIsPaged() {
    var style = window.getComputedStyle(document.body);
    var columnWidth = style.columnWidth || style.webkitColumnWidth;
    return columnWidth && columnWidth !== "auto";
}

/* Distance from one column to the next, which is one page step. */
function tablistoColumnPitch() {
    if (!tablistoIsPaged()) {
        return window.innerWidth;
    }
    var style = window.getComputedStyle(document.body);
    var bodyWidth = document.body.clientWidth - parseFloat(style.paddingLeft) - parseFloat(style.paddingRight);
    var columnWidth = parseFloat(style.columnWidth || style.webkitColumnWidth);
    var gap = parseFloat(style.columnGap || style.webkitColumnGap) || 0;
    var count = Math.max(1, Math.floor((bodyWidth + gap) / (columnWidth + gap)));
    var usedWidth = (bodyWidth - (count - 1) * gap) / count;
    return usedWidth + gap;
}

/* Reports the size of the laid-out chapter; the Java side then shows the page. The correction
   (0 or less) is how far the chapter falls short of whole page steps, so that the article view's
   last page starts on a page step. */
function tablistoReportLayout() {
    var docWidth = document.documentElement.scrollWidth;
    var docHeight = document.documentElement.scrollHeight;
    var pitch = tablistoColumnPitch();
    var correction = docWidth - Math.ceil(docWidth / pitch) * pitch;
    YMEpubFluidWebView.onLoadingAllContentFinished(docWidth, docHeight, Math.round(pitch),
            Math.round(correction));
}

function getDocWidth() {
    YMEpubFluidWebView.setContentWidth(document.documentElement.scrollWidth);
}

/* The Java side has already set the WebView's default font size to the new size; the chapter
   lays itself out again, so only its new width is reported. */
function adjustFontSizeFromTo(fromSize, toSize) {
    getDocWidth();
}

function tablistoStyleElement(id) {
    var style = document.getElementById(id);
    if (!style) {
        style = document.createElement("style");
        style.setAttribute("type", "text/css");
        style.setAttribute("id", id);
        document.getElementsByTagName("head")[0].appendChild(style);
    }
    return style;
}

/* "DEFAULT" keeps the book's own fonts, any other family is forced on the whole chapter. */
function adjustFontFamily(fontFamily) {
    var style = tablistoStyleElement(tablistoFontFamilyStyleId);
    if (fontFamily === "DEFAULT") {
        style.textContent = "";
    } else {
        style.textContent = "body, body * { font-family: " + fontFamily + " !important; }";
    }
}

/* css is the @font-face rule of a font the app brings along (custom_font.css). */
function setOpenFont(css, fontFamily) {
    tablistoStyleElement(tablistoOpenFontStyleId).textContent = css;
    adjustFontFamily(fontFamily);
}

/* The previous/next chapter blocks and spacers the app adds are no part of the book. */
function tablistoIsOwnElement(element) {
    for (var e = element; e && e.getAttribute; e = e.parentNode) {
        var cls = e.getAttribute("class");
        if (cls && cls.indexOf("tablisto_page_break") === 0) {
            return true;
        }
    }
    return false;
}

/* The book's elements in document order; a reading position is an index into this list. */
function tablistoBookElements() {
    var all = document.body.getElementsByTagName("*");
    var list = [];
    for (var i = 0; i < all.length; i++) {
        if (!tablistoIsOwnElement(all[i])) {
            list.push(all[i]);
        }
    }
    return list;
}

/* Elements that show something of their own: text right inside them, or a picture or player. */
function tablistoIsContent(element) {
    var name = element.localName;
    if (name === "img" || name === "image" || name === "svg" || name === "video" || name === "audio") {
        return true;
    }
    for (var n = element.firstChild; n; n = n.nextSibling) {
        if (n.nodeType === 3 && /\S/.test(n.nodeValue)) {
            return true;
        }
    }
    return false;
}

/* Position of a box as the Java side scrolls to it: x from the start of the first column,
   y from the start of the chapter (below the "previous chapter" block). */
function tablistoPositionOfRect(rect) {
    if (!rect) {
        return null;
    }
    var bodyRect = document.body.getBoundingClientRect();
    var previous = document.querySelector(".tablisto_page_break_vertical");
    var startY = previous ? previous.offsetHeight : 0;
    return {
        x: Math.max(0, Math.round(rect.left - bodyRect.left)),
        y: Math.max(0, Math.round(rect.top + window.pageYOffset - startY))
    };
}

function tablistoPositionOf(element) {
    return element ? tablistoPositionOfRect(element.getClientRects()[0]) : null;
}

/* The box where reading goes on on the page shown now: that of the first element starting on
   it, or else the visible part of the first one reaching into it (a paragraph going on from the
   page before). */
function tablistoCurrentRect() {
    var elements = tablistoBookElements();
    var paged = tablistoIsPaged();
    var width = window.innerWidth;
    var height = window.innerHeight;
    var reaching = null;
    for (var i = 0; i < elements.length; i++) {
        if (!tablistoIsContent(elements[i])) {
            continue;
        }
        var rects = elements[i].getClientRects();
        for (var r = 0; r < rects.length; r++) {
            var rect = rects[r];
            var visible = rect.right > 0 && rect.left < width && rect.bottom > 0 && rect.top < height;
            if (!visible) {
                continue;
            }
            var starts = paged ? rect.left >= 0 : rect.top >= 0;
            if (r === 0 && starts) {
                return rect;
            }
            if (!reaching) {
                reaching = rect;
            }
        }
    }
    return reaching;
}

/* The reading position is "element" or "element:text node:character", the element being an
   index into tablistoBookElements and the text node an index into its child nodes. The
   arguments are the Java side's layout figures; the position needs none of them. */
function ymSaveDocumentReadingState(columnGap, layoutWidth, cleanSheet) {
    var rect = tablistoCurrentRect();
    if (!rect) {
        return;
    }
    var x = Math.max(rect.left, 0) + 1;
    var y = Math.max(rect.top, 0) + 1;
    var elements = tablistoBookElements();
    var caret = document.caretRangeFromPoint(x, y);
    var state = null;
    if (caret && caret.startContainer.nodeType === 3) {
        var node = caret.startContainer;
        var index = elements.indexOf(node.parentNode);
        if (index >= 0) {
            var childIndex = Array.prototype.indexOf.call(node.parentNode.childNodes, node);
            state = index + ":" + childIndex + ":" + caret.startOffset;
        }
    }
    if (!state) {
        var element = document.elementFromPoint(x, y);
        var elementIndex = elements.indexOf(element);
        if (elementIndex < 0) {
            return;
        }
        state = String(elementIndex);
    }
    YMEpubFluidWebView.ymSetRangyProgress(state);
}

/* Scrolls to a position saved by ymSaveDocumentReadingState; -1 lets the Java side fall back
   to the saved percentage. */
function ymRestoreDocumentReadingState(readingState) {
    var position = null;
    if (/^[0-9]+(:[0-9]+:[0-9]+)?$/.test(readingState)) {
        var parts = readingState.split(":");
        var element = tablistoBookElements()[parts[0]];
        var node = element && parts.length === 3 ? element.childNodes[parts[1]] : null;
        if (node && node.nodeType === 3 && node.length > 0) {
            var offset = Math.min(parseInt(parts[2], 10), node.length - 1);
            var range = document.createRange();
            range.setStart(node, offset);
            range.setEnd(node, offset + 1);
            position = tablistoPositionOfRect(range.getClientRects()[0]);
        }
        if (!position) {
            position = tablistoPositionOf(element);
        }
    }
    if (position) {
        YMEpubFluidWebView.scrollToRangyItemAt(position.x, position.y);
    } else {
        YMEpubFluidWebView.scrollToRangyItemAt(-1, -1);
    }
}

function goToAnchor(anchor) {
    var position = tablistoPositionOf(document.getElementById(anchor));
    if (position) {
        YMEpubFluidWebView.scrollToAnchorAt(position.x, position.y);
    } else {
        YMEpubFluidWebView.scrollToAnchorAt(-1, -1);
    }
}

/* Pictures open in the app's zoom window, sound and video in the app's players. */
function tablistoMediaSource(media) {
    if (media.currentSrc || media.src) {
        return media.currentSrc || media.src;
    }
    var source = media.getElementsByTagName("source")[0];
    return source ? source.src : "";
}

document.addEventListener("click", function (event) {
    var target = event.target;
    if (target.localName === "img" && !target.closest("a")) {
        YMEpubFluidWebView.openImageWindow(target.src);
    }
});

document.addEventListener("play", function (event) {
    var media = event.target;
    media.pause();
    if (media.localName === "video") {
        YMEpubFluidWebView.openVideoPlayer(tablistoMediaSource(media),
                media.getAttribute("width") || "100%", media.getAttribute("height") || "100%");
    } else {
        YMEpubFluidWebView.openAudioPlayer(tablistoMediaSource(media));
    }
}, true);

document.addEventListener("DOMContentLoaded", function () {
    if (document.querySelector(".tablisto_page_break_vertical")) {
        document.body.classList.add("tablisto_vertical");
    }
});

window.addEventListener("load", tablistoReportLayout);

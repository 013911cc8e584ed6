/*
 * Article chapter (ChapterStyler): unless it scrolls vertically (tablistoVerticalScrolling, set
 * by tablisto_repub_style_script.html), the body is laid out in CSS columns one screen wide and
 * one screen high, so the WebView pages by scrolling sideways one screen at a time.
 */
document.addEventListener("DOMContentLoaded", function () {
    if (tablistoVerticalScrolling) {
        return;
    }
    var body = document.body;
    var style = window.getComputedStyle(body);
    var padX = parseFloat(style.paddingLeft) || 0;
    var padY = parseFloat(style.paddingTop) || 0;
    var width = window.innerWidth;
    var height = window.innerHeight;
    body.style.boxSizing = "border-box";
    body.style.width = width + "px";
    body.style.height = height + "px";
    body.style.padding = padY + "px " + padX + "px";
    body.style.columnWidth = (width - 2 * padX) + "px";
    body.style.webkitColumnWidth = (width - 2 * padX) + "px";
    body.style.columnGap = (2 * padX) + "px";
    body.style.webkitColumnGap = (2 * padX) + "px";
    body.style.columnFill = "auto";
});

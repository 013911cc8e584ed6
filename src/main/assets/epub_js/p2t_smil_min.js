/*
 * Read-aloud of EPUB 3 media overlays on one fixed-layout spread
 * (epub3/tablisto_epubfixed_container.html). Loads the SMIL files of the spread's pages
 * (tablistoMediaOverlays), plays their clips one after another through the "YMEpubAudioInterface"
 * interface (EpubAudioInterface) and marks the text of the clip being read. EpubFixedWebView calls
 * the SMIL* functions.
 */

var smilClips = [];
var smilLoaded = false;
var smilIndex = -1;
var smilPlaying = false;
var smilAutoPlay = false;
var smilMarked = null;
var smilHighlightColor = "rgba(255, 213, 79, 0.6)";

/* Resolves a relative reference against the folder of a path inside the book. */
function smilResolve(basePath, reference) {
    var segments = basePath.split("/");
    segments.pop();
    var parts = reference.split("/");
    for (var i = 0; i < parts.length; i++) {
        if (parts[i] === "..") {
            segments.pop();
        } else if (parts[i] !== "." && parts[i] !== "") {
            segments.push(parts[i]);
        }
    }
    return segments.join("/");
}

/* SMIL clock values: "1:02:03.5", "02:03.5", "3.5s", "350ms", "2min", "1h" or plain seconds. */
function smilSeconds(value) {
    if (!value) {
        return 0;
    }
    value = value.replace("npt=", "");
    if (value.indexOf(":") >= 0) {
        var parts = value.split(":");
        var seconds = 0;
        for (var i = 0; i < parts.length; i++) {
            seconds = seconds * 60 + parseFloat(parts[i]);
        }
        return seconds;
    }
    var number = parseFloat(value);
    if (/ms$/.test(value)) {
        return number / 1000;
    }
    if (/min$/.test(value)) {
        return number * 60;
    }
    if (/h$/.test(value)) {
        return number * 3600;
    }
    return number;
}

function smilChild(element, name) {
    var found = element.getElementsByTagNameNS("*", name);
    return found.length ? found[0] : null;
}

/* Each <par> of a SMIL file gives one clip: the text element it reads and the part of the
   audio file that reads it. */
function smilParse(smilPath, text) {
    var doc = new DOMParser().parseFromString(text, "application/xml");
    var pars = doc.getElementsByTagNameNS("*", "par");
    var clips = [];
    for (var i = 0; i < pars.length; i++) {
        var textElement = smilChild(pars[i], "text");
        var audioElement = smilChild(pars[i], "audio");
        if (!textElement || !audioElement) {
            continue;
        }
        var textSource = textElement.getAttribute("src").split("#");
        var clipEnd = audioElement.getAttribute("clipEnd");
        clips.push({
            page: smilResolve(smilPath, textSource[0]),
            id: textSource[1],
            audio: smilResolve(smilPath, audioElement.getAttribute("src")),
            begin: smilSeconds(audioElement.getAttribute("clipBegin")),
            end: clipEnd ? smilSeconds(clipEnd) : 86400
        });
    }
    return clips;
}

/* Loads the SMIL files, the first page's before the second's, then tells the Java side. */
function smilLoad() {
    var paths = [];
    for (var i = 0; i < tablistoMediaOverlays.length; i++) {
        if (tablistoMediaOverlays[i]) {
            paths.push(tablistoMediaOverlays[i]);
        }
    }
    var results = [];
    var pending = paths.length;
    paths.forEach(function (path, index) {
        var request = new XMLHttpRequest();
        request.onloadend = function () {
            results[index] = request.responseText ? smilParse(path, request.responseText) : [];
            pending--;
            if (pending === 0) {
                for (var r = 0; r < results.length; r++) {
                    smilClips = smilClips.concat(results[r]);
                }
                smilLoaded = true;
                YMEpubAudioInterface.onSmilFinishedLoading();
            }
        };
        request.open("GET", path);
        request.send();
    });
}

/* The element a clip reads, inside the frame showing its page. */
function smilElement(clip) {
    var frames = document.getElementsByTagName("iframe");
    for (var i = 0; i < frames.length; i++) {
        var source = frames[i].getAttribute("src");
        if (source && smilResolve("", source) === clip.page) {
            try {
                return frames[i].contentDocument.getElementById(clip.id);
            } catch (e) {
                return null;
            }
        }
    }
    return null;
}

function smilUnmark() {
    if (smilMarked) {
        smilMarked.element.style.backgroundColor = smilMarked.color;
        smilMarked = null;
    }
}

function smilMark(clip) {
    smilUnmark();
    var element = smilElement(clip);
    if (element) {
        smilMarked = { element: element, color: element.style.backgroundColor };
        element.style.backgroundColor = smilHighlightColor;
    }
}

function smilPlayClip(index) {
    var clip = smilClips[index];
    smilIndex = index;
    smilPlaying = true;
    smilMark(clip);
    YMEpubAudioInterface.playReadAloudAudio(clip.audio, clip.begin, clip.end);
}

function smilStop() {
    smilUnmark();
    smilPlaying = false;
    smilIndex = -1;
}

/* Whether reading goes on to the next spread when this one has been read. */
function SMILsetAutoPlay(autoPlay) {
    smilAutoPlay = autoPlay;
}

/* The read-aloud button: starts at the first clip, pauses, or resumes where the player is. */
function SMILtoggleResumePauseStart() {
    if (!smilLoaded || smilClips.length === 0) {
        return;
    }
    if (smilPlaying) {
        smilPlaying = false;
        YMEpubAudioInterface.pauseReadAloudAudio();
    } else if (smilIndex < 0) {
        smilPlayClip(0);
    } else {
        var clip = smilClips[smilIndex];
        smilPlaying = true;
        smilMark(clip);
        YMEpubAudioInterface.playReadAloudAudio(clip.audio,
                YMEpubAudioInterface.getCurrentReadAloudPosition(), clip.end);
    }
}

/* A clip has been played to its end: play the next one, or finish the spread. */
function SMILonAudioPlaybackEnded() {
    if (!smilPlaying) {
        return;
    }
    if (smilIndex + 1 < smilClips.length) {
        smilPlayClip(smilIndex + 1);
    } else {
        smilStop();
        YMEpubAudioInterface.resetCurrentAudioPosition();
        if (smilAutoPlay) {
            YMEpubAudioInterface.setReadAloudToNextPage(true);
        }
    }
}

/* The spread is shown; continueReading is set when reading goes on from the spread before. */
function SMILonPageSelected(continueReading) {
    if (!smilLoaded) {
        return;
    }
    if (continueReading && smilClips.length > 0) {
        YMEpubAudioInterface.setReadAloudToNextPage(false);
        smilPlayClip(0);
    }
}

function SMILonPageUnSelected() {
    if (smilPlaying) {
        YMEpubAudioInterface.pauseReadAloudAudio();
    }
    smilStop();
}

window.addEventListener("load", smilLoad);

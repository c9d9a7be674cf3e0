/*
 * Script shared by the app's WebView pages: the question pages (question_*.html), the question
 * resources (ShowResourceActivity) and the summary videos (SummaryVideosFragment).
 * A question page is driven by QuestionFragment: new Question(text, answers, resolution), then
 * draw(), drawResourceSnippet(), setUserAnswer(), drawSelfEvaluation(), resolve(), collapse().
 * Each question_*.html adds its type's methods to Question: drawAnswers(), getUserAnswer()
 * (null when nothing is answered), setUserAnswer(answer) and showCorrection(). The answer goes to
 * the app as JSON text through JSInterface.setLastUserAnswer.
 */

var DEV_MODE = 0;
var os = '';
// The app waits for jsPlumb.ready when jsPlumb is set; these pages do not use it.
var jsPlumb = null;
var question = null;

function Debug(msg) {
	console.log('Debug: ' + msg);
}

// MathJax is only on the question pages; it lays out the maths inside el.
function typeset(el) {
	if (window.MathJax && MathJax.Hub)
		MathJax.Hub.Queue(['Typeset', MathJax.Hub, el]);
}

function Question(text, answers, resolution) {
	this.text = text;
	this.answers = answers;
	this.resolution = resolution;
}

Question.prototype.draw = function () {
	var q = this;
	$('#question').html(this.text);
	this.drawAnswers();
	$(document).on('input', 'input[type=text], textarea', function () { q.sendAnswer(); });
	$(document).on('change', 'input[type=radio], input[type=checkbox], select', function () { q.sendAnswer(); });
	typeset(document.body);
};

// "" when nothing is answered, so the app keeps the question as not answered.
Question.prototype.sendAnswer = function () {
	var answer = this.getUserAnswer();
	JSInterface.setLastUserAnswer(answer === null ? '' : JSON.stringify(answer));
};

// isButton 1: a button that opens the resources screen; 0: the title opens and closes html.
Question.prototype.drawResourceSnippet = function (isButton, title, html) {
	var box = $('#resource').empty();
	var body = $('<div class="resource-body"></div>').html(html);
	if (isButton == 1) {
		box.append($('<button type="button"></button>').text(title).click(function () {
			JSInterface.resourceBtnClicked();
		}));
	} else if (title === '') {
		box.append(body);
	} else {
		body.addClass('collapsible').hide();
		box.append($('<button type="button"></button>').text(title).click(function () {
			body.toggle();
		}), body);
	}
};

Question.prototype.collapse = function () {
	$('#resource .collapsible').hide();
};

// Locks the answers, marks them and offers the resolution.
Question.prototype.resolve = function () {
	$('input, select, textarea').prop('disabled', true);
	this.showCorrection();
	if (this.resolution === '')
		return;
	var body = $('<div class="resolution-body"></div>').html(this.resolution).hide();
	$('#resolution').empty().append($('<button type="button"></button>').text('Ver resolu\u00e7\u00e3o').click(function () {
		if (body.is(':hidden')) {
			JSInterface.onOpenResolution();
			body.show();
			typeset(body[0]);
		} else
			body.hide();
	}), body);
};

// Shows whether el (a row or a text box) is right, and the right answer next to it when not.
function mark(el, ok, correct) {
	el.addClass(ok ? 'right' : 'wrong');
	if (!ok) {
		var span = ' <span class="correct">' + correct + '</span>';
		if (el.is('input'))
			el.after(span);
		else
			el.append(span);
	}
}

// Text boxes for the direct-answer and fill-in pages: one per slot, put at each "___" of the
// question in turn; slots left over go below it. The answer has the text of each slot.
function drawSlots(count) {
	var i = 0;
	$('#question').html($('#question').html().replace(/_{3,}/g, function (m) {
		if (i == count)
			return m;
		i++;
		return '<input type="text" class="slot">';
	}));
	for (; i < count; i++)
		$('#answers').append('<div class="row"><input type="text" class="slot"></div>');
}

function getSlots() {
	var a = $('.slot').map(function () { return $.trim(this.value); }).get();
	return a.join('') === '' ? null : a;
}

function setSlots(a) {
	$('.slot').each(function (i) { this.value = a[i]; });
}

// Tap on an image: the app opens it full screen (not the audio buttons' icons).
function setImageClick() {
	$(document).on('click', 'img', function () {
		if ($(this).closest('button').length === 0)
			JSInterface.imageClicked($(this).attr('src'));
	});
}

// The players the app got for the page's videos take the place of the "loading" text.
function appendKalturaVideos(html) {
	$('.video-kaltura').html(html);
}

// Draws every page of a PDF given in base64: the first in the canvas, the others after it.
function LoadPDF(canvasId, base64) {
	var canvas = document.getElementById(canvasId);
	pdfjsLib.GlobalWorkerOptions.workerSrc = 'file:///android_asset/other/pdf.worker.js';
	pdfjsLib.getDocument({data: atob(base64)}).promise.then(function (pdf) {
		var last = canvas;
		for (var n = 1; n <= pdf.numPages; n++) {
			var c = canvas;
			if (n > 1) {
				c = document.createElement('canvas');
				c.className = canvas.className;
				last.parentNode.insertBefore(c, last.nextSibling);
				last = c;
			}
			drawPDFPage(pdf, n, c);
		}
	});
}

function drawPDFPage(pdf, n, canvas) {
	pdf.getPage(n).then(function (page) {
		var width = page.getViewport({scale: 1}).width;
		var viewport = page.getViewport({scale: document.body.clientWidth / width});
		canvas.width = viewport.width;
		canvas.height = viewport.height;
		page.render({canvasContext: canvas.getContext('2d'), viewport: viewport});
	});
}

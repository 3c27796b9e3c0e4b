/*
 * 问卷页面的共用脚本。应用以 submission 对象接收页面的调用（见 QuestionnaireActivity）：
 * questionnaireDataLoaded(json)、progressUpdated(题目序号)、displayMessage(文字)。
 * 每道题是一个 class="question" 的元素，data-id 为题号，选项为 radio/checkbox，文字填在 textarea 中。
 */

/** 全部题目，按页面顺序 */
function questions() {
	return document.querySelectorAll('.question');
}

/** 收集答案：[{id, answers:[选中的选项], text}] */
function collectAnswers() {
	var all = [];
	var list = questions();
	for (var i = 0; i < list.length; i++) {
		var answers = [];
		var text = '';
		var inputs = list[i].querySelectorAll('input, textarea');
		for (var k = 0; k < inputs.length; k++) {
			if (inputs[k].type == 'radio' || inputs[k].type == 'checkbox') {
				if (inputs[k].checked) {
					answers.push(inputs[k].value);
				}
			} else {
				text = inputs[k].value;
			}
		}
		all.push({id: parseInt(list[i].getAttribute('data-id'), 10), answers: answers, text: text});
	}
	return all;
}

/** 应用点“提交”时调用：把答案交给应用 */
function loadQuestionnaireData() {
	submission.questionnaireDataLoaded(JSON.stringify({allAnswers: collectAnswers()}));
}

/** 应用发现未答的题时调用：跳到该题 */
function navi2Question(id) {
	var question = document.getElementById('q' + id);
	if (question) {
		question.scrollIntoView();
		submission.displayMessage('请回答第' + id + '题');
	}
}

/** 答题时把进度（题目序号，从0开始）告诉应用 */
document.addEventListener('change', function (event) {
	var list = questions();
	for (var i = 0; i < list.length; i++) {
		if (list[i].contains(event.target)) {
			submission.progressUpdated(i);
		}
	}
});

// 考试脚本：清空、补充本题答案
function clearAnswer() {
	if (confirm("确定清空本题答案？"))
		document.getElementById("answer").value = "";
}

function appendAnswer() {
	var text = prompt("请输入要补充的内容", "");
	if (text == null || text == "")
		alert("没有补充内容");
	else
		document.getElementById("answer").value += text;
}

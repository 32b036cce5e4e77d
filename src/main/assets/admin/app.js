// 手机管理页：家长密码登录 → 查看状态 → 修改设置（POST /api/config）
var token = null;
var fieldList = [];

function $(id) { return document.getElementById(id); }

/** 下标即取值的文字表 → [[值, 文字], ...] */
function byIndex(labels) { return labels.map(function (t, i) { return [i, t]; }); }

/** 表单项：[键, 名称, 类型, 参数]；sel 的参数为 [[值, 文字]]，num 的为 [最小, 最大]，str 的为输入提示。 */
function fields(st) {
  var grades = [];
  for (var g = 1; g <= st.maxGrade; g++) grades.push([g, g + " 年级"]);
  var list = [
    ["grade", "所在年级", "sel", grades],
    ["interval", "出题频率", "sel", st.intervals.map(function (v, i) { return [v, st.intervalLabels[i]]; })],
    ["allSubjects", "出题范围：全学科（含物理/历史等）", "bool"],
    ["termIndex", "学习学期", "sel", byIndex(["全学年", "上册", "下册"])],
    ["unitLimit", "已学单元（0 = 不限）", "num", [0, 24]],
    ["editionMode", "教材学制", "sel", byIndex(st.editionLabels)],
    ["roundMode", "解锁方式", "sel", byIndex(["答对 1 题解锁", "连续答对解锁", "按组答题"])],
    ["unlockStreak", "连续答对题数", "num", [1, 5]],
    ["questionsPerRound", "每组题量", "num", [1, 10]],
    ["passPercent", "通过正确率 %", "num", [1, 100]],
    ["strictOneShot", "严格模式（每题 1 次机会）", "bool"],
    ["cooldownEnabled", "冷却惩罚（答错递增冷却）", "bool"],
    ["autoContinueOnCorrect", "答对自动继续", "bool"],
    ["questionSource", "出题偏好", "sel", byIndex(["全部题目", "仅知识/计算题"])],
    ["difficultyLevel", "题目难度", "sel", byIndex(["不限（默认）", "低 · 偏易", "中", "高 · 偏难"])]
  ];
  ["数学", "语文", "英语", "其他学科"].forEach(function (name, i) {
    list.push(["w" + i, "配比 · " + name + "（0 = 不出题）", "num", [0, st.maxWeight]]);
  });
  return list.concat([
    ["bootAutostart", "开机自启", "bool"],
    ["autoGuardOnBoot", "自动守护", "bool"],
    ["pauseOnQuiz", "弹题时暂停视频", "bool"],
    ["resumePlayback", "答完恢复播放", "bool"],
    ["readMode", "语音朗读", "sel", byIndex(["关闭", "手动朗读", "自动朗读"])],
    ["syncIndex", "题库自动更新", "sel", byIndex(st.syncLabels)],
    ["autoCheckUpdate", "自动检查版本", "bool"],
    ["scheduleEnabled", "生效时段（仅时段内弹题）", "bool"],
    ["schoolWindows", "上学日可答题", "str", "17:00-21:00:1111111，多段用 | 分隔"],
    ["homeWindows", "在家日可答题", "str", "09:00-21:00:1111111，多段用 | 分隔"],
    ["skipHolidays", "智能跳过节假日", "bool"],
    ["vacationRange", "假期（寒暑假）", "str", "YYYY-MM-DD~YYYY-MM-DD，留空 = 无"],
    ["todayOverride", "今天临时", "str", "YYYY-MM-DD:allow 或 :block，留空 = 无"]
  ]);
}

/** 调用接口；非 2xx 时按接口给出的 error 文字抛出。 */
function api(method, path, body) {
  var headers = {};
  if (token) headers.Authorization = "Bearer " + token;
  return fetch(path, { method: method, headers: headers, body: body ? JSON.stringify(body) : undefined })
    .catch(function () { throw { message: "连不上电视：请确认手机与电视在同一 WiFi、电视端未关闭手机管理" }; })
    .then(function (r) {
      return r.json().catch(function () { return {}; }).then(function (j) {
        if (!r.ok) throw { status: r.status, message: j.error || ("请求失败（" + r.status + "）") };
        return j;
      });
    });
}

/** 会话失效（401）时回到登录页。 */
function fail(e, msgEl) {
  if (e.status === 401) {
    token = null;
    $("main").hidden = true;
    $("login").hidden = false;
    msgEl = $("loginMsg");
  }
  msgEl.textContent = e.message;
}

function showStatus(st) {
  var cover = st.holidayCoverageStart ? st.holidayCoverageStart + "–" + st.holidayCoverageEnd + " 年" : "不可用";
  var rows = [
    ["守护", st.guard ? "运行中" : "未运行"],
    ["此刻", st.scheduleAllowedNow ? "可以弹题" : "时段外，不弹题"],
    ["错题数", st.wrong],
    ["语音引擎", st.ttsStateText],
    ["节假日日历", cover],
    ["版本", st.version]
  ];
  var dl = $("status");
  dl.textContent = "";
  rows.forEach(function (r) {
    var dt = document.createElement("dt"), dd = document.createElement("dd");
    dt.textContent = r[0];
    dd.textContent = r[1];
    dl.appendChild(dt);
    dl.appendChild(dd);
  });
}

function buildForm(st) {
  fieldList = fields(st);
  var box = $("fields");
  box.textContent = "";
  fieldList.forEach(function (f) {
    var label = document.createElement("label"), el;
    if (f[2] === "sel") {
      el = document.createElement("select");
      f[3].forEach(function (o) {
        var opt = document.createElement("option");
        opt.value = o[0];
        opt.textContent = o[1];
        el.appendChild(opt);
      });
    } else {
      el = document.createElement("input");
      el.type = f[2] === "bool" ? "checkbox" : f[2] === "num" ? "number" : "text";
      if (f[2] === "num") { el.min = f[3][0]; el.max = f[3][1]; }
      if (f[2] === "str") el.placeholder = f[3];
    }
    el.id = "f-" + f[0];
    if (f[2] === "bool") {
      el.checked = !!st[f[0]];
      label.className = "check";
      label.appendChild(el);
      label.appendChild(document.createTextNode(f[1]));
    } else {
      el.value = st[f[0]];
      label.appendChild(document.createTextNode(f[1]));
      label.appendChild(el);
    }
    box.appendChild(label);
  });
}

function loadStatus() {
  return api("GET", "/api/status").then(function (st) {
    showStatus(st);
    buildForm(st);
  });
}

$("login").onsubmit = function (ev) {
  ev.preventDefault();
  $("loginMsg").textContent = "";
  api("POST", "/api/login", { pin: $("pin").value }).then(function (j) {
    token = j.token;
    $("pin").value = "";
    $("login").hidden = true;
    $("main").hidden = false;
    $("saveMsg").textContent = "";
    return loadStatus();
  }).catch(function (e) { fail(e, $("loginMsg")); });
};

$("refresh").onclick = function () {
  loadStatus().catch(function (e) { fail(e, $("saveMsg")); });
};

$("config").onsubmit = function (ev) {
  ev.preventDefault();
  var body = {};
  fieldList.forEach(function (f) {
    var el = $("f-" + f[0]);
    if (f[2] === "bool") body[f[0]] = el.checked;
    else if (f[2] === "str") body[f[0]] = el.value.trim();
    else if (el.value !== "") body[f[0]] = Number(el.value);
  });
  $("saveMsg").textContent = "正在保存…";
  api("POST", "/api/config", body).then(function () {
    return loadStatus().then(function () {
      $("saveMsg").textContent = "已保存，电视端已通知重新载入设置（格式不对的时段/日期不会保存，以上面显示为准）。";
    });
  }).catch(function (e) { fail(e, $("saveMsg")); });
};

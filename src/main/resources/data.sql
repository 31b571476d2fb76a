-- 示例数据：用户（admin 为超级管理员）。
MERGE INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_) KEY (ID_) VALUES
	('1', 'admin', '管理员', 'Y'),
	('2', 'zhangsan', '张三', 'N'),
	('3', 'lisi', '李四', 'N'),
	('4', 'wangwu', '王五', 'N');

MERGE INTO COMMON_SYSTEM (ID_, NAME_, ALIAS_, PARENT_ID_, SN_) KEY (ID_) VALUES
	('s1', '办公系统', 'oa', NULL, 1),
	('s2', '人事系统', 'hr', NULL, 2);

-- 组织：研发部（张三、李四），部门经理角色（李四），领导角色（王五）。
MERGE INTO PARTY_ENTITY (ID_, NAME_, PARTY_TYPE_, PARENT_ID_) KEY (ID_) VALUES
	('org-dev', '研发部', 'org', NULL),
	('role-dept-mgr', '部门经理', 'role', NULL),
	('role-leader', '领导', 'role', NULL);

MERGE INTO PARTY_ENTITY_USER (ENTITY_ID_, USER_ID_) KEY (ENTITY_ID_, USER_ID_) VALUES
	('org-dev', '2'),
	('org-dev', '3'),
	('role-dept-mgr', '3'),
	('role-leader', '4');

-- 业务对象：请假单（主键 id）。
MERGE INTO FORM_BO_DEF (ID_, CODE_, NAME_, VERSION_, PK_, FK_, FORM_KEY_, PARENT_ID_) KEY (ID_) VALUES
	('bo-leave', 'leave', '请假单', 1, 'id', NULL, 'leaveForm', NULL);

-- 流程定义：请假流程。填写申请（发起人）→ 部门审批（部门经理角色）→ 天数大于 3 时领导会签（王五、管理员）→ 结束。
MERGE INTO BPM_DEFINE (ID_, DEF_KEY_, NAME_, STATUS_, VERSION_, IS_MAIN_, SYS_ALIAS_, ICON_, ICON_BG_COLOR_, CREATE_TIME_) KEY (ID_) VALUES
	('def-leave', 'leave', '请假流程', 'deploy', 1, 'Y', 'oa', 'icon-leave', '#1890ff', CURRENT_TIMESTAMP);

MERGE INTO BPM_DEFINE_XML (ID_, DEF_XML_) KEY (ID_) VALUES ('def-leave', '<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	xmlns:activiti="http://activiti.org/bpmn" xmlns:bpm="http://bpm.local/ext" targetNamespace="http://bpm.local/sample">
	<process id="leave" name="请假流程" isExecutable="true" bpm:formType="inner" bpm:formKey="leaveForm"
		bpm:boKey="leave" bpm:boVersion="1" bpm:boSaveType="table" bpm:skipFirstNode="true">
		<extensionElements>
			<bpm:variable key="days" name="请假天数" dataType="number" defaultVal="1"/>
		</extensionElements>
		<startEvent id="start" name="开始"/>
		<sequenceFlow id="f1" sourceRef="start" targetRef="apply"/>
		<userTask id="apply" name="填写申请" activiti:assignee="${startUser}" bpm:buttons="agree:提交,save:保存"/>
		<sequenceFlow id="f2" sourceRef="apply" targetRef="deptApprove"/>
		<userTask id="deptApprove" name="部门审批" activiti:candidateGroups="role-dept-mgr" bpm:jumpType="common,select"
			bpm:buttons="agree:同意,oppose:反对,reject:驳回,rejectToStart:驳回到发起人,save:保存"/>
		<sequenceFlow id="f3" sourceRef="deptApprove" targetRef="daysGateway"/>
		<exclusiveGateway id="daysGateway" name="天数判断" default="f5"/>
		<sequenceFlow id="f4" sourceRef="daysGateway" targetRef="leaderSign">
			<conditionExpression xsi:type="tFormalExpression">${days &gt; 3}</conditionExpression>
		</sequenceFlow>
		<sequenceFlow id="f5" sourceRef="daysGateway" targetRef="end"/>
		<userTask id="leaderSign" name="领导会签" activiti:candidateUsers="4,1" activiti:assignee="${signUser}" bpm:signRule="all" bpm:signPrivilege="direct:1;addSign:1"
			bpm:buttons="agree:同意,oppose:反对,abandon:弃权">
			<multiInstanceLoopCharacteristics isSequential="false" activiti:collection="${bpmSign.users(execution)}" activiti:elementVariable="signUser">
				<completionCondition>${bpmSign.completed(execution)}</completionCondition>
			</multiInstanceLoopCharacteristics>
		</userTask>
		<sequenceFlow id="f6" sourceRef="leaderSign" targetRef="end"/>
		<endEvent id="end" name="结束"/>
	</process>
</definitions>');

-- 表单定义：请假单（部门意见、领导意见两个意见控件）。
MERGE INTO FORM_DEF (ID_, KEY_, NAME_, FORM_DATA_) KEY (ID_) VALUES ('form-leave', 'leaveForm', '请假单',
	'{"key":"leaveForm","name":"请假单","boCode":"leave","fields":[{"name":"days","label":"请假天数","type":"number"},{"name":"reason","label":"请假事由","type":"text"},{"name":"deptOpinion","label":"部门意见","type":"opinion","nodeId":"deptApprove"},{"name":"leaderOpinion","label":"领导意见","type":"opinion","nodeId":"leaderSign"}]}');

-- 流程定义：请假报备流程。填写报备（发起人）→ 人事备案（张三）→ 结束；部门审批节点的自定义动作（别名 report）触发。
MERGE INTO BPM_DEFINE (ID_, DEF_KEY_, NAME_, STATUS_, VERSION_, IS_MAIN_, SYS_ALIAS_, CREATE_TIME_) KEY (ID_) VALUES
	('def-leave-report', 'leaveReport', '请假报备流程', 'deploy', 1, 'Y', 'hr', CURRENT_TIMESTAMP);

MERGE INTO BPM_DEFINE_XML (ID_, DEF_XML_) KEY (ID_) VALUES ('def-leave-report', '<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:activiti="http://activiti.org/bpmn"
	xmlns:bpm="http://bpm.local/ext" targetNamespace="http://bpm.local/sample">
	<process id="leaveReport" name="请假报备流程" isExecutable="true" bpm:boKey="leave" bpm:boVersion="1" bpm:boSaveType="table">
		<startEvent id="start" name="开始"/>
		<sequenceFlow id="r1" sourceRef="start" targetRef="report"/>
		<userTask id="report" name="填写报备" activiti:assignee="${startUser}"/>
		<sequenceFlow id="r2" sourceRef="report" targetRef="hrRecord"/>
		<userTask id="hrRecord" name="人事备案" activiti:candidateUsers="2"/>
		<sequenceFlow id="r3" sourceRef="hrRecord" targetRef="end"/>
		<endEvent id="end" name="结束"/>
	</process>
</definitions>');

MERGE INTO BPM_TRIGER_FLOW (ID_, DEF_ID_, NODE_ID_, ACTION_, TRIGER_FLOW_KEY_) KEY (ID_) VALUES
	('tf-leave-report', 'def-leave', 'deptApprove', 'report', 'leaveReport');

-- 流程定义：请假备案流程。外部子流程节点调用请假报备流程（发起人传入子流程）→ 结束。
MERGE INTO BPM_DEFINE (ID_, DEF_KEY_, NAME_, STATUS_, VERSION_, IS_MAIN_, SYS_ALIAS_, CREATE_TIME_) KEY (ID_) VALUES
	('def-leave-file', 'leaveFile', '请假备案流程', 'deploy', 1, 'Y', 'hr', CURRENT_TIMESTAMP);

MERGE INTO BPM_DEFINE_XML (ID_, DEF_XML_) KEY (ID_) VALUES ('def-leave-file', '<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:activiti="http://activiti.org/bpmn"
	xmlns:bpm="http://bpm.local/ext" targetNamespace="http://bpm.local/sample">
	<process id="leaveFile" name="请假备案流程" isExecutable="true" bpm:boKey="leave" bpm:boVersion="1" bpm:boSaveType="table">
		<startEvent id="start" name="开始"/>
		<sequenceFlow id="c1" sourceRef="start" targetRef="callReport"/>
		<callActivity id="callReport" name="请假报备" calledElement="leaveReport">
			<extensionElements>
				<activiti:in source="startUser" target="startUser"/>
			</extensionElements>
		</callActivity>
		<sequenceFlow id="c2" sourceRef="callReport" targetRef="end"/>
		<endEvent id="end" name="结束"/>
	</process>
</definitions>');

-- 流程定义：会议申请流程。填写申请（发起人）→ 并行：会议室确认（李四，可自由跳转）与经费确认（王五，禁止驳回）→ 汇聚 → 结束。
MERGE INTO BPM_DEFINE (ID_, DEF_KEY_, NAME_, STATUS_, VERSION_, IS_MAIN_, SYS_ALIAS_, CREATE_TIME_) KEY (ID_) VALUES
	('def-meeting', 'meeting', '会议申请流程', 'deploy', 1, 'Y', 'oa', CURRENT_TIMESTAMP);

MERGE INTO BPM_DEFINE_XML (ID_, DEF_XML_) KEY (ID_) VALUES ('def-meeting', '<?xml version="1.0" encoding="UTF-8"?>
<definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:activiti="http://activiti.org/bpmn"
	xmlns:bpm="http://bpm.local/ext" targetNamespace="http://bpm.local/sample">
	<process id="meeting" name="会议申请流程" isExecutable="true" bpm:boKey="leave" bpm:boVersion="1" bpm:boSaveType="table">
		<startEvent id="start" name="开始"/>
		<sequenceFlow id="m1" sourceRef="start" targetRef="fill"/>
		<userTask id="fill" name="填写申请" activiti:assignee="${startUser}"/>
		<sequenceFlow id="m2" sourceRef="fill" targetRef="fork"/>
		<parallelGateway id="fork" name="分支"/>
		<sequenceFlow id="m3" sourceRef="fork" targetRef="roomCheck"/>
		<sequenceFlow id="m4" sourceRef="fork" targetRef="budgetCheck"/>
		<userTask id="roomCheck" name="会议室确认" activiti:candidateUsers="3" bpm:jumpType="common,free"/>
		<userTask id="budgetCheck" name="经费确认" activiti:candidateUsers="4" bpm:rejectType="forbidden"/>
		<sequenceFlow id="m5" sourceRef="roomCheck" targetRef="join"/>
		<sequenceFlow id="m6" sourceRef="budgetCheck" targetRef="join"/>
		<parallelGateway id="join" name="汇聚"/>
		<sequenceFlow id="m7" sourceRef="join" targetRef="end"/>
		<endEvent id="end" name="结束"/>
	</process>
</definitions>');

-- 会议室确认节点的跳转范围（只到结束）：跳转范围设置 bpm.jump-range.open 打开时才生效。
MERGE INTO BPM_DEFINE_JUMP_RANGE (ID_, DEF_ID_, NODE_ID_, JUMP_RANGE_, REJECT_JUMP_RANGE_) KEY (ID_) VALUES
	('jr-meeting-room', 'def-meeting', 'roomCheck', 'end', 'fill');

-- 文件服务的附件：授权委托书（实例以 pdf 方式展示时引用）。
MERGE INTO FILE_ATTACHMENT (ID_, FILE_NAME_, EXT_, TOTAL_BYTES_, FILE_PATH_, CREATE_TIME_) KEY (ID_) VALUES
	('file-sqwj', '授权委托书.pdf', 'pdf', 20480, '/files/sqwj.pdf', CURRENT_TIMESTAMP);

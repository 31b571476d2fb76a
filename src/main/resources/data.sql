-- 示例数据：用户（admin 为超级管理员）。
MERGE INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_) KEY (ID_) VALUES
	('1', 'admin', '管理员', 'Y'),
	('2', 'zhangsan', '张三', 'N'),
	('3', 'lisi', '李四', 'N'),
	('4', 'wangwu', '王五', 'N');

MERGE INTO COMMON_SYSTEM (ID_, NAME_, ALIAS_, PARENT_ID_, SN_) KEY (ID_) VALUES
	('s1', '办公系统', 'oa', NULL, 1),
	('s2', '人事系统', 'hr', NULL, 2);

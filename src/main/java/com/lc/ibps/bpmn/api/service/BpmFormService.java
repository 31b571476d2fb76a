package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 流程表单服务。
 */
public interface BpmFormService {
	/** 启动时的表单。 */
	IFormModel getByDefId(String defId, String proInstId);

	/** 任务节点的表单。 */
	IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst);

	/** 实例中已填入表单意见控件的意见。 */
	Map<String, Object> getFormOpinion(String defId, String instId, String userId);

	/** 把表单实例数据填入 attributes。 */
	void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes);

	/** 实例的表单信息。 */
	Map<String, Object> instFormInfoByInstId(String instId, String userId);

	/** 实例的表单信息（外部调用）。 */
	Map<String, Object> fmInstFormInfoByInstId(String instId, String userId, Boolean isMobile);

	/** 表单意见与审批历史。 */
	Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId);

	/** 启动时按表单设置补全命令。 */
	void setFormOptions(IbpsProcInstCmd cmd, String defId);

	/** 办理时按表单设置补全命令。 */
	void setFormOptions(IbpsTaskFinishCmd cmd, String defId, String nodeId, IBpmProcInst inst);
}

/*
 * Supplies form information for processes, starting from the global form in the process extension
 * definition. For inner forms, the definition JSON is fetched from the form service. Opinion
 * fields found in that JSON drive the opinions map, which matches each field to the instance's
 * approval records other than pending and skip ones. getFormInstData, instFormInfoByInstId and its
 * mobile variant build the maps an instance or task page renders. setFormOptions copies the global
 * form's type and key onto start and finish commands as variables. Failed form-service calls
 * become NotRequiredI18nException.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.form.DefaultFormModel;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.api.IFormRightsMgrService;

/**
 * 流程表单服务：流程的全局表单（内部表单的定义取自表单服务），实例的表单信息与表单数据，
 * 以及写入表单意见控件的审批意见。表单定义的字段 fields 中 type 为 opinion 的是意见控件，
 * 其 nodeId 为填写意见的节点；审批记录的 opinionIdentity 为控件名时也写入该控件。
 */
@Service
public class BpmFormServiceImpl implements BpmFormService {
	/**
	 * These are the variable names under which setFormOptions records the global form's type and
	 * key on a command.
	 */
	public static final String FORM_TYPE = "form_type_";
	public static final String FORM_KEY = "form_key_";
	/** 表单定义中意见控件的字段类型。 */
	private static final String OPINION_FIELD = "opinion";

	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private IFormDefService formDefService;
	@Resource
	private IFormRightsMgrService formRightsMgrService;
	@Resource
	private BpmProcInstService bpmProcInstService;
	@Resource
	private BpmBoService bpmBoService;
	@Resource
	private BpmApprovalService bpmApprovalService;
	@Resource
	private BpmApproveRepository bpmApproveRepository;

	/** 流程的全局表单；内部表单带表单定义数据。 */
	@Override
	public IFormModel getByDefId(String defId, String proInstId) {
		IExtForm form = bpmDefineReader.<BpmProcExtendDefine>getBpmProcDefine(defId).getBpmProcExtendDefine().getGlobalForm();
		// A process without a global form has no form model, and the callers here treat null as no
		// form.
		if (form == null) {
			return null;
		}
		DefaultFormModel model = new DefaultFormModel();
		model.setType(form.getType());
		model.setKey(form.getFormValue());
		model.setFormSource(form.getType().value());
		// Only inner forms get form data and the opinion flag. Other form types carry only their
		// type and key.
		if (FormCategory.INNER.equals(form.getType())) {
			APIResult<String> result = formDefService.getFormDataByKey(form.getFormValue());
			if (!result.isSuccess()) {
				throw new NotRequiredI18nException(result.getState(), result.getCause());
			}
			model.setFormData(result.getData());
			// The flag is true when the form definition holds at least one opinion field.
			model.setFormOpinion(!opinionFields(result.getData()).isEmpty());
		}
		return model;
	}

	/** 任务节点的表单：即流程的全局表单。 */
	@Override
	public IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst) {
		return getByDefId(defId, inst == null ? null : inst.getId());
	}

	/**
	 * 已写入表单的意见：formOpinion 为 意见控件名 → 该控件的审批记录（已办理的，按时间顺序）。
	 * 调用方（任务办理页）传入的是 (定义ID, 实例ID, 用户ID)。
	 */
	@Override
	public Map<String, Object> getFormOpinion(String defId, String procInstId, String userId) {
		IFormModel form = getByDefId(defId, procInstId);
		// Opinion fields are read only when the form reports having them. Otherwise the map under
		// formOpinion is empty.
		List<Map<String, Object>> fields = form != null && form.hasFormOpinion() ? opinionFields(form.getFormData()) : Collections.<Map<String, Object>>emptyList();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("formOpinion", opinions(fields, procInstId));
		return map;
	}

	/** 各意见控件名 → 该控件的审批记录（已办理的，按时间顺序）。 */
	private Map<String, List<IBpmTaskApproval>> opinions(List<Map<String, Object>> fields, String procInstId) {
		Map<String, List<IBpmTaskApproval>> opinions = new LinkedHashMap<String, List<IBpmTaskApproval>>();
		// When there are no opinion fields, no approval query is made at all.
		if (fields.isEmpty()) {
			return opinions;
		}
		// All approvals of the instance are read once and scanned for every field, so one record
		// can appear under several fields.
		List<BpmApprovePo> approvals = bpmApproveRepository.findByInstId(procInstId);
		for (Map<String, Object> field : fields) {
			String name = (String) field.get("name");
			String nodeId = (String) field.get("nodeId");
			List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>();
			for (BpmApprovePo approval : approvals) {
				String status = approval.getStatus();
				// Pending and skip records are left out, so only handled records appear.
				if (NodeStatus.PENDING.getKey().equals(status) || NodeStatus.SKIP.getKey().equals(status)) {
					continue;
				}
				boolean identity = StringUtil.isNotBlank(approval.getOpinionIdentity());
				// A record with an opinion identity matches only the field of that name, and a
				// record without one matches by node. For example, for field deptOpinion with
				// nodeId n2: identity deptOpinion at n3 is included, identity other at n2 is
				// excluded, and no identity at n2 is included.
				if (identity ? approval.getOpinionIdentity().equals(name) : approval.getTaskKey().equals(nodeId)) {
					list.add(approval);
				}
			}
			// Fields with no match still get an empty list. A repeated field name replaces the
			// earlier entry.
			opinions.put(name, list);
		}
		return opinions;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> opinionFields(String formData) {
		Map<String, Object> form = JacksonUtil.toMap(formData);
		// A missing or non-list fields entry gives an empty list, and entries that are not maps
		// are skipped.
		Object fields = form == null ? null : form.get("fields");
		if (!(fields instanceof List)) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object field : (List<Object>) fields) {
			if (field instanceof Map && OPINION_FIELD.equals(((Map<String, Object>) field).get("type"))) {
				list.add((Map<String, Object>) field);
			}
		}
		return list;
	}

	/**
	 * 表单实例数据填入 attributes：实例ID、定义ID、业务主键、实例（流程级）的表单权限 JSON，
	 * 表单含意见控件时还有已写入的意见（attributes 中已有时保留）。defId 为空时取实例的。
	 */
	@Override
	public void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes) {
		// The instance must exist, because its values are read without a null check.
		IBpmProcInst inst = bpmProcInstService.getProcInst(instId);
		String procDefId = StringUtil.isNotBlank(defId) ? defId : inst.getProcDefId();
		attributes.put("instId", instId);
		attributes.put("defId", procDefId);
		attributes.put("bizKey", inst.getBizKey());
		String formKey = JacksonUtil.getString(formData, "key");
		// Permissions are requested only when the submitted form JSON has a key. They are looked
		// up for the inner form, with the process definition key passed as flowKey.
		if (StringUtil.isNotBlank(formKey)) {
			Map<String, String> rightsMap = new HashMap<String, String>();
			rightsMap.put("flowKey", inst.getProcDefKey());
			APIResult<String> permissions = formRightsMgrService.getPermission2(new FormPermissionVo(FormCategory.INNER.value(), userId, formKey, rightsMap));
			if (!permissions.isSuccess()) {
				throw new NotRequiredI18nException(permissions.getState(), permissions.getCause());
			}
			attributes.put("permissions", permissions.getData());
		}
		// 调用方（任务办理页）已放入意见时不再重算；意见按传入的表单数据取
		List<Map<String, Object>> fields = opinionFields(formData);
		// An empty field list leaves formOpinion absent.
		if (!fields.isEmpty() && !attributes.containsKey("formOpinion")) {
			attributes.put("formOpinion", opinions(fields, instId));
		}
	}

	/** 实例的表单信息：formModel、attributes（可修改）、boData（业务数据 JSON）与 instance。 */
	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		IBpmProcInst inst = bpmProcInstService.getProcInst(instId);
		if (inst == null) {
			// A missing instance is an error here, unlike the form lookups, which return null.
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getCode(), StateEnum.ERROR_BPMN_INSTANCE_NO_EXIST.getText(), instId);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		IFormModel formModel = getByDefId(inst.getProcDefId(), instId);
		// Business data is fetched only for inner forms; other or absent forms leave boData null.
		DataObjectModel dataObject = FormCategory.INNER.equals(formModel == null ? null : formModel.getType()) ? bpmBoService.getDataObjectModelByInst(inst) : null;
		map.put("formModel", formModel);
		// A new mutable map is stored so callers, such as the mobile-aware variant, can add
		// entries to it.
		map.put("attributes", new HashMap<String, Object>());
		map.put("boData", dataObject == null ? null : dataObject.getData());
		map.put("instance", inst);
		return map;
	}

	/** 同上；attributes 另有实例的表单地址（移动端取移动端的）。 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> fmInstFormInfoByInstId(String instId, String userId, Boolean isMobile) {
		Map<String, Object> map = instFormInfoByInstId(instId, userId);
		// The instance is taken back from the map. A null isMobile selects the desktop form
		// address.
		IBpmProcInst inst = (IBpmProcInst) map.get("instance");
		((Map<String, Object>) map.get("attributes")).put("formUrl", Boolean.TRUE.equals(isMobile) ? inst.getFormUrlInstMobile() : inst.getFormUrlInst());
		return map;
	}

	/** flowHistory：审批历史（含办理人与可办理人员名称），以及 formOpinion：已写入表单的意见。 */
	@Override
	public Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The history has the first skip removed and is named, including qualified executors,
		// before the opinion map is merged in.
		map.put("flowHistory", bpmApprovalService.setAuditorInfo(bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, userId), true));
		map.putAll(getFormOpinion(defId, instId, userId));
		return map;
	}

	/** 把流程的全局表单（类型与表单 key）记到命令的内部变量 form_type_、form_key_ 上。 */
	@Override
	public void setFormOptions(IbpsProcInstCmd cmd, String defId) {
		setFormOptions((ActionCmd) cmd, defId);
	}

	@Override
	public void setFormOptions(IbpsTaskFinishCmd cmd, String defId, String nodeId, IBpmProcInst inst) {
		setFormOptions((ActionCmd) cmd, defId);
	}

	private void setFormOptions(ActionCmd cmd, String defId) {
		IExtForm form = bpmDefineReader.<BpmProcExtendDefine>getBpmProcDefine(defId).getBpmProcExtendDefine().getGlobalForm();
		// Without a global form, no variables are added, so the command keeps any it already has.
		if (form != null) {
			cmd.addVariable(FORM_TYPE, form.getType());
			cmd.addVariable(FORM_KEY, form.getFormValue());
		}
	}
}

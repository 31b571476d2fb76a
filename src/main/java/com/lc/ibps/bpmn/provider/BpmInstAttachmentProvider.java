/*
 * Serves process-instance attachments: an instance's attachments as a tree, a paged listing of
 * unsealed records, lookup by id, save, batch delete, and submitting a JSON list of attachments
 * for an instance. Reads go straight to BpmInstAttachmentRepository, while writes go through the
 * BpmInstAttachment domain bean. Each method builds its own APIResult. Any exception is caught and
 * written onto that result as an error code and text, so callers must check the result rather than
 * expect a thrown error.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmInstAttachmentService;
import com.lc.ibps.bpmn.builder.FmAttachmentTreeBuilder;
import com.lc.ibps.bpmn.domain.BpmInstAttachment;
import com.lc.ibps.bpmn.persistence.entity.BpmInstAttachmentPo;
import com.lc.ibps.bpmn.persistence.model.FmAttachmentTreeVo;
import com.lc.ibps.bpmn.repository.BpmInstAttachmentRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.vo.AttachmentVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程实例附件", value = "流程实例附件")
@Service
public class BpmInstAttachmentProvider extends GenericProvider implements IBpmInstAttachmentService {
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	
	@Resource
	@Lazy
	private BpmInstAttachmentRepository bpmInstAttachmentRepository;

	@Resource
	@Lazy
	private BpmInstAttachment bpmInstAttachment;

	@ApiOperation(value = "获取下拉树", notes = "获取下拉树")
	@Override
	public APIResult<List<FmAttachmentTreeVo>> getTreeData(@ApiParam(name = "instId", value = "实例ID", required = true) @RequestParam(required = true, name = "instId") String instId) {
		APIResult<List<FmAttachmentTreeVo>> result = new APIResult<List<FmAttachmentTreeVo>>();
		try {
			// The repository returns a flat list of the instance's records, and
			// FmAttachmentTreeBuilder arranges it into the nested tree sent back.
			List<BpmInstAttachmentPo> list=bpmInstAttachmentRepository.findTreeData(instId);
			List<FmAttachmentTreeVo> treeList=FmAttachmentTreeBuilder.build(list);  
			result.setData(treeList);
		} catch (Exception e) {
			// Unlike the other methods here, a failure in this method is reported with the
			// system-resources error code rather than the BPMN one.
			setExceptionResult(result, StateEnum.ERROR_SYSTEM_RESOURCES.getCode(), StateEnum.ERROR_SYSTEM_RESOURCES.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【流程实例附件】列表", notes = "【流程实例附件】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmInstAttachmentPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstAttachmentPo>> result = new APIResult<APIPageList<BpmInstAttachmentPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);// 获取分页、查询条件组装对象：QueryFilter。
			// Restricts the listing to rows whose seal_ column equals N, which is the value
			// submitAttachment gives every record it builds, so sealed attachments never appear
			// whatever filter the caller sends.
			queryFilter.addFilterWithRealValue("seal_", "N", "N", QueryOP.EQUAL);
			List<BpmInstAttachmentPo> list = bpmInstAttachmentRepository.query(queryFilter);
			APIPageList<BpmInstAttachmentPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【流程实例附件】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmInstAttachmentPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmInstAttachmentPo> result = new APIResult<BpmInstAttachmentPo>();
		try {
			BpmInstAttachmentPo bpmInstAttachmentPo = bpmInstAttachmentRepository.get(id);
			result.setData(bpmInstAttachmentPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value = "保存信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, notes = "保存【流程实例附件】信息")
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmInstAttachmentPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmInstAttachmentPo bpmInstAttachmentPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Validation and persistence are left to the domain bean; on success the result
			// carries no data and no message.
			bpmInstAttachment.save(bpmInstAttachmentPo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@Signature
	@ApiOperation(value = "批量删除", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, notes = "批量删除【流程实例附件】记录")
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmInstAttachment.deleteByIds(ids);
			// The success message is set only after deleteByIds returns; if it throws, the catch
			// replaces the outcome with the error code.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmCommonStatmentProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@Override
	@ApiOperation(value = "填报附件", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, notes = "填报附件")
	public APIResult<Void> submitAttachment(@ApiParam(name = "attachmentVo", value = "attachmentVo", required = true) @RequestBody(required = true) AttachmentVo attachmentVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String instId = attachmentVo.getInstId();
			// A blank instance id is rejected before any parsing; the thrown exception is caught
			// below and reported with the BPMN error code, not the id-specific one.
			if (StringUtil.isBlank(instId)) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_ID_BIZ_ID_NULL.getCode(), StateEnum.ERROR_BPMN_INST_ID_BIZ_ID_NULL.getText());
			}
			List<BpmInstAttachmentPo> bpmInstAttachmentPos = Lists.newArrayList();
			String attachments = attachmentVo.getAttachments();
			// The text is processed only if Jackson sees a JSON array or it is bracketed by [ and
			// ]; otherwise, for example when it is blank or a JSON object, nothing is saved and
			// the result still reports success.
			if (StringUtil.isNotBlank(attachments) && (JacksonUtil.isJsonArray(attachments) || attachments.startsWith("[") && attachments.endsWith("]"))) {
				// Turns each backslash-quote pair into a plain quote, so an escaped payload such
				// as [{\"Id\":\"a1\"}] becomes [{"Id":"a1"}] before parsing.
				attachments = attachments.replaceAll("\\\\\"", "\"");
				attachments = attachments.replaceAll("\\\"", "\"");
				List<Map> jsonArray = JacksonUtil.getDTOList(attachments, Map.class);
				for (Map map : jsonArray) {
					BpmInstAttachmentPo bpmInstAttachmentPo = new BpmInstAttachmentPo();
					// Id is required: if the key is missing, toString throws a
					// NullPointerException, and the whole submission fails with the BPMN error.
					bpmInstAttachmentPo.setAttachmentId(map.get("Id").toString());
					Object fl = map.get("Fl");
					// The category (Fl) is optional and becomes a null type name when absent.
					bpmInstAttachmentPo.setTypeName(Objects.nonNull(fl) ? fl.toString() : null);
					Object flxh = map.get("Flxh");
					// The order (Flxh) defaults to 0 when absent; "3" becomes 3, while a
					// non-numeric value or one outside -32768..32767 throws NumberFormatException
					// and fails the submission.
					bpmInstAttachmentPo.setSn(Objects.nonNull(flxh) ? Short.valueOf(flxh.toString()) : 0);
					// Every submitted record is marked unsealed and bound to the request's
					// instance id, not to any id in the map.
					bpmInstAttachmentPo.setSeal("N");
					bpmInstAttachmentPo.setInstId(instId);
					bpmInstAttachmentPos.add(bpmInstAttachmentPo);
				}
				// The note and the whole list go to the domain bean in one call; an empty array []
				// passes an empty list.
				bpmInstAttachment.updateNoSeal(attachmentVo.getNote(), bpmInstAttachmentPos);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}

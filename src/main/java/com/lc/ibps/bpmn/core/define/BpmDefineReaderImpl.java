/*
 * Parses a stored BPMN 2.0 definition into a tree of node definitions and answers lookups over
 * that tree. load resolves an id to its XML row and parse converts the XML with Activiti's
 * BpmnXMLConverter. buildContainer then creates nodes through createNode and wires sequence flows
 * between them, recursing into embedded sub-processes, while extension attributes and variables
 * are read alongside. Parsed results are kept in a per-bean map keyed by the id the caller passes.
 * Every public lookup goes through load, so the first call for an id does the parsing and later
 * calls share the same node objects.
 */
package com.lc.ibps.bpmn.core.define;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.Gateway;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.Task;
import org.activiti.bpmn.model.UserTask;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SubProcNodeDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.define.DefaultBpmProcDefine;
import com.lc.ibps.bpmn.model.define.DefaultExtForm;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;

/**
 * 流程定义读取：用 Activiti 的 BpmnXMLConverter 解析定义的 BPMN XML，构造节点模型并按定义ID缓存。
 * BPMN 没有的节点设置写作本服务命名空间 {@link #EXT_NS} 的属性：
 * 流程上 formType、formKey、boKey、boVersion、boSaveType、skipFirstNode、firstNodeUserAssign、allowTransTo；
 * 节点上 jumpType、hidePath、hideOpinion、uploadFileOrNot、rejectType、rejectSection、signRule、
 * signPrivilege（特权:用户或参与者ID,…;…）、buttons（别名:名称,…）；流程变量为扩展元素 variable（key、name、dataType、defaultVal）。
 */
@Service
public class BpmDefineReaderImpl implements IBpmDefineReader {
	/**
	 * Namespace URI that attr passes to getAttributeValue. An attribute written in any other
	 * namespace is not seen and is read as absent.
	 */
	public static final String EXT_NS = "http://bpm.local/ext";

	@Resource
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Resource
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * Keyed by the id given to load, not by the XML row id. A definition reached once by its own
	 * id and once by its Activiti definition id is therefore parsed and stored twice. Nothing in
	 * this class removes entries.
	 */
	private final Map<String, DefaultBpmProcDefine> cache = new ConcurrentHashMap<String, DefaultBpmProcDefine>();

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId) {
		// Unchecked cast: the same cached object is returned whatever T the caller names, so T has
		// to match the extension type parse actually sets, BpmProcExtendDefine.
		return (IBpmProcDefine<T>) load(defId);
	}

	private DefaultBpmProcDefine load(String defId) {
		// A blank id is rejected before it reaches the map, since ConcurrentHashMap does not
		// accept null keys.
		if (StringUtil.isBlank(defId)) {
			throw new BaseException(I18nUtil.getMessage("com.lc.ibps.bpmn.core.define.BpmDefineReaderImpl.defIdEmpty"));
		}
		// computeIfAbsent runs the loader at most once per id while it succeeds. If the loader
		// throws, no entry is stored and the exception reaches the caller, so a missing definition
		// is looked up again on the next call.
		return cache.computeIfAbsent(defId, id -> {
			// The id is first tried as the XML row key. Failing that, it is treated as an Activiti
			// definition id, mapped to its define row, and that row's own id is used as the XML
			// row key.
			BpmDefineXmlPo xml = bpmDefineXmlRepository.get(id);
			if (xml == null) {
				BpmDefinePo define = bpmDefineRepository.getByBpmnDefId(id);
				xml = define == null ? null : bpmDefineXmlRepository.get(define.getId());
			}
			if (xml == null) {
				throw new BaseException(I18nUtil.getMessage("com.lc.ibps.bpmn.core.define.BpmDefineReaderImpl.notExist", id));
			}
			// The parsed tree takes the XML row id as its defId, even when the lookup went through
			// the Activiti id.
			return parse(xml.getId(), xml.getDefXml());
		});
	}

	/** 解析流程定义 XML。 */
	public static DefaultBpmProcDefine parse(String defId, String xml) {
		// Only the main process is read; other process elements in the same XML are ignored.
		Process process = toBpmnModel(xml).getMainProcess();
		DefaultBpmProcDefine procDefine = buildContainer(defId, process, null);
		procDefine.setName(process.getName());

		BpmProcExtendDefine ext = new BpmProcExtendDefine();
		BpmDefineAttributes attributes = new BpmDefineAttributes();
		// The flags have different defaults. skipFirstNode and allowTransTo are on unless the
		// attribute is exactly "false", so a missing attribute gives true. firstNodeUserAssign is
		// on only when the attribute is exactly "true".
		attributes.setSkipFirstNode(!"false".equals(attr(process, "skipFirstNode")));
		attributes.setFirstNodeUserAssign("true".equals(attr(process, "firstNodeUserAssign")));
		attributes.setAllowTransTo(!"false".equals(attr(process, "allowTransTo")));
		ext.setExtendAttributes(attributes);
		// A blank formType is passed on as "none". The global form is attached only when
		// FormCategory.fromValue yields a value, and it takes formKey as its form value.
		FormCategory formType = FormCategory.fromValue(StringUtil.isBlank(attr(process, "formType")) ? "none" : attr(process, "formType"));
		if (formType != null) {
			DefaultExtForm form = new DefaultExtForm();
			form.setType(formType);
			form.setFormValue(attr(process, "formKey"));
			ext.setGlobalForm(form);
		}
		// The business-object binding is built only when boKey is present. A blank boVersion
		// becomes 0 and a blank boSaveType becomes "table". A non-numeric boVersion makes
		// Integer.valueOf throw NumberFormatException out of parse.
		if (StringUtil.isNotBlank(attr(process, "boKey"))) {
			ProcBoDefine bo = new ProcBoDefine();
			bo.setKey(attr(process, "boKey"));
			bo.setVersion(StringUtil.isBlank(attr(process, "boVersion")) ? 0 : Integer.valueOf(attr(process, "boVersion")));
			bo.setSaveType(StringUtil.isBlank(attr(process, "boSaveType")) ? "table" : attr(process, "boSaveType"));
			ext.setBoDefine(bo);
		}
		// Process-level variables come from variable extension elements on the process itself,
		// kept separate from each node's own list.
		ext.setVariableList(variables(process));
		procDefine.setBpmProcExtendDefine(ext);
		return procDefine;
	}

	/** 构造一个容器（主流程或内嵌子流程）中的节点及其连线。 */
	private static DefaultBpmProcDefine buildContainer(String defId, FlowElementsContainer container, SubProcNodeDefine parent) {
		DefaultBpmProcDefine procDefine = new DefaultBpmProcDefine();
		procDefine.setDefId(defId);
		// The key is the BPMN id of the main process, or of the embedded sub-process when this
		// method is called recursively. The cast expects no other container type.
		procDefine.setProcDefineKey(container instanceof Process ? ((Process) container).getId() : ((SubProcess) container).getId());
		Map<String, BaseBpmNodeDefine> nodes = new LinkedHashMap<String, BaseBpmNodeDefine>();
		// The first pass creates a node for every element createNode accepts; sequence flows and
		// unsupported elements yield null and are left out. Flows are wired in a second pass
		// because a flow may appear in the XML before its endpoints.
		for (FlowElement element : container.getFlowElements()) {
			BaseBpmNodeDefine node = createNode(defId, element);
			if (node != null) {
				node.setNodeId(element.getId());
				node.setName(element.getName());
				node.setParentBpmNodeDefine(parent);
				nodes.put(element.getId(), node);
			}
		}
		for (FlowElement element : container.getFlowElements()) {
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				BaseBpmNodeDefine source = nodes.get(flow.getSourceRef());
				BaseBpmNodeDefine target = nodes.get(flow.getTargetRef());
				// A flow is wired only when both of its ends are nodes of this container, so flows
				// touching skipped elements are dropped.
				if (source != null && target != null) {
					source.getOutgoingNodeList().add(target);
					target.getIncomeNodeList().add(source);
					// Conditions are trimmed and keyed by target node id. If two conditional flows
					// run from one source to the same target, only the later one is kept.
					if (StringUtil.isNotBlank(flow.getConditionExpression())) {
						source.getConditions().put(target.getNodeId(), flow.getConditionExpression().trim());
					}
				}
			}
			// Gateways store the target id of their default flow rather than a node reference. A
			// default flow that is not a SequenceFlow is ignored.
			if (element instanceof Gateway && StringUtil.isNotBlank(((Gateway) element).getDefaultFlow())) {
				FlowElement flow = container.getFlowElement(((Gateway) element).getDefaultFlow());
				if (flow instanceof SequenceFlow) {
					nodes.get(element.getId()).setDefaultFlowTarget(((SequenceFlow) flow).getTargetRef());
				}
			}
		}
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		// The LinkedHashMap keeps nodes in XML order, which startEvent and getNode depend on
		// because they return the first match.
		for (BaseBpmNodeDefine node : nodes.values()) {
			node.setBpmProcDefine(procDefine);
			list.add(node);
		}
		procDefine.setBpmNodeDefineList(list);
		return procDefine;
	}

	private static BaseBpmNodeDefine createNode(String defId, FlowElement element) {
		BaseBpmNodeDefine node;
		if (element instanceof StartEvent) {
			node = new BaseBpmNodeDefine();
			node.setType(NodeType.START);
		} else if (element instanceof EndEvent) {
			node = new BaseBpmNodeDefine();
			node.setType(NodeType.END);
		} else if (element instanceof UserTask) {
			UserTask userTask = (UserTask) element;
			// A user task with loop characteristics becomes a sign node. Whether it is sequential
			// or parallel is taken from the loop definition.
			if (userTask.getLoopCharacteristics() != null) {
				SignNodeDefine sign = new SignNodeDefine();
				sign.setSequential(userTask.getLoopCharacteristics().isSequential());
				if (StringUtil.isNotBlank(attr(element, "signRule"))) {
					sign.setSignRule(attr(element, "signRule"));
				}
				if (StringUtil.isNotBlank(attr(element, "signPrivilege"))) {
					// Privileges are separated by ";", a name is split from its ids at the first
					// ":", and ids are separated by ",". For example, "p1: u1,u2;p2" gives p1→[u1,
					// u2] and p2→[]. Only the whole id list is trimmed before splitting, so an
					// individual id keeps any inner spaces. A repeated name overwrites the earlier
					// entry.
					for (String privilege : attr(element, "signPrivilege").split(";")) {
						String[] parts = privilege.split(":", 2);
						sign.getPrivileges().put(parts[0].trim(), Arrays.asList(parts.length > 1 ? parts[1].trim().split(",") : new String[0]));
					}
				}
				node = sign;
				node.setType(NodeType.SIGNTASK);
			} else {
				node = new BaseBpmNodeDefine();
				node.setType(NodeType.USERTASK);
			}
			// Candidates are kept as raw strings. The assignee may be null, and the candidate
			// lists are comma-joined, so an empty list gives "".
			Map<String, String> candidates = new LinkedHashMap<String, String>();
			candidates.put("assignee", userTask.getAssignee());
			candidates.put("candidateUsers", String.join(",", userTask.getCandidateUsers()));
			candidates.put("candidateGroups", String.join(",", userTask.getCandidateGroups()));
			node.setCandidates(candidates);
		} else if (element instanceof ExclusiveGateway) {
			node = new BaseBpmNodeDefine();
			node.setType(NodeType.EXCLUSIVEGATEWAY);
		} else if (element instanceof InclusiveGateway) {
			node = new BaseBpmNodeDefine();
			node.setType(NodeType.INCLUSIVEGATEWAY);
		} else if (element instanceof ParallelGateway) {
			node = new BaseBpmNodeDefine();
			node.setType(NodeType.PARALLELGATEWAY);
		} else if (element instanceof SubProcess) {
			SubProcNodeDefine sub = new SubProcNodeDefine();
			sub.setType(NodeType.SUBPROCESS);
			sub.setBpmChildProcDefine(buildContainer(defId, (SubProcess) element, sub));
			node = sub;
		} else if (element instanceof CallActivity) {
			CallActivityNodeDefine call = new CallActivityNodeDefine();
			call.setType(NodeType.CALLACTIVITY);
			call.setFlowKey(((CallActivity) element).getCalledElement());
			node = call;
		} else if (element instanceof Task) {
			node = new BaseBpmNodeDefine();
			node.setType(NodeType.SERVICETASK);
		} else {
			// Other elements get no node, including sequence flows and any event that is neither a
			// start nor an end event.
			return null;
		}
		// Every node gets a fresh ordered conditions map so that the wiring pass in buildContainer
		// can add to it.
		node.setConditions(new LinkedHashMap<String, String>());
		NodeAttributes attributes = node.getLocalProperties();
		attributes.setJumpType(attr(element, "jumpType"));
		attributes.setHidePath("true".equals(attr(element, "hidePath")));
		attributes.setHideOpinion("true".equals(attr(element, "hideOpinion")));
		attributes.setUploadFileOrNot(attr(element, "uploadFileOrNot"));
		attributes.setRejectType(attr(element, "rejectType"));
		attributes.setRejectSection(attr(element, "rejectSection"));
		String buttons = attr(element, "buttons");
		// Buttons are comma separated, each written as alias:name. Without a colon the alias is
		// also used as the name, so "a1:Save,a2" gives (a1, Save) and (a2, a2).
		if (StringUtil.isNotBlank(buttons)) {
			for (String button : buttons.split(",")) {
				String[] parts = button.split(":", 2);
				node.getButtons().add(new Button(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()));
			}
		}
		node.setVariableList(variables(element));
		return node;
	}

	/**
	 * Callers compare the result against literals, as in "true".equals(...), so a missing
	 * attribute reads as false or blank instead of failing.
	 */
	private static String attr(BaseElement element, String name) {
		return element.getAttributeValue(EXT_NS, name);
	}

	private static List<IBpmVariableDefine> variables(BaseElement element) {
		List<IBpmVariableDefine> list = new ArrayList<IBpmVariableDefine>();
		// Variable attributes are read with no namespace. dataType is set only when non-blank, so
		// otherwise BpmVariableDefine keeps its own default.
		List<ExtensionElement> elements = element.getExtensionElements().get("variable");
		if (elements != null) {
			for (ExtensionElement variable : elements) {
				BpmVariableDefine define = new BpmVariableDefine();
				define.setKey(variable.getAttributeValue(null, "key"));
				define.setName(variable.getAttributeValue(null, "name"));
				if (StringUtil.isNotBlank(variable.getAttributeValue(null, "dataType"))) {
					define.setDataType(variable.getAttributeValue(null, "dataType"));
				}
				define.setDefaultVal(variable.getAttributeValue(null, "defaultVal"));
				list.add(define);
			}
		}
		return list;
	}

	/** BPMN 2.0 XML 转为 Activiti 的模型。 */
	public static BpmnModel toBpmnModel(String xml) {
		try {
			// Uses the platform's default StAX factory. Any failure, including malformed XML, is
			// wrapped in BaseException.
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
			return new BpmnXMLConverter().convertToBpmnModel(reader);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	@Override
	public IBpmNodeDefine getStartEvent(String defId) {
		// Only top-level nodes are searched, so a start event inside an embedded sub-process is
		// not returned here. The result is null when there is no start node.
		return startEvent(load(defId).getBpmNodeDefineList());
	}

	private static IBpmNodeDefine startEvent(List<IBpmNodeDefine> nodes) {
		for (IBpmNodeDefine node : nodes) {
			if (NodeType.START.equals(node.getType())) {
				return node;
			}
		}
		return null;
	}

	/** 开始事件之后的节点。 */
	private static List<IBpmNodeDefine> startOutgoing(IBpmNodeDefine start) {
		// Returns a copy so callers can change the list without touching the cached node. The list
		// is empty when start is null.
		return start == null ? new ArrayList<IBpmNodeDefine>() : new ArrayList<IBpmNodeDefine>(start.getOutgoingNodeList());
	}

	@Override
	public List<IBpmNodeDefine> findStartNode(String defId) {
		return startOutgoing(getStartEvent(defId));
	}

	@Override
	public IBpmNodeDefine getNode(String defId, String nodeId) {
		// Also searches nested sub-process nodes, in the depth-first order of collect, and returns
		// the first node whose id matches. The result is null when none matches.
		for (IBpmNodeDefine node : findNodeWithSubProcess(defId)) {
			if (node.getNodeId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public List<IBpmNodeDefine> findNode(String defId) {
		// Top level only; the copy protects the cached list from callers.
		return new ArrayList<IBpmNodeDefine>(load(defId).getBpmNodeDefineList());
	}

	@Override
	public List<IBpmNodeDefine> findNodeWithSubProcess(String defId) {
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		collect(load(defId).getBpmNodeDefineList(), list);
		return list;
	}

	/**
	 * Depth-first: each sub-process node is followed directly by all of its descendants before the
	 * next sibling. For a sub-process holding a and b, the result is [S, sub, a, b, E].
	 */
	private void collect(List<IBpmNodeDefine> nodes, List<IBpmNodeDefine> list) {
		for (IBpmNodeDefine node : nodes) {
			list.add(node);
			if (node instanceof SubProcNodeDefine) {
				collect(((SubProcNodeDefine) node).getBpmChildProcDefine().getBpmNodeDefineList(), list);
			}
		}
	}

	@Override
	public List<IBpmNodeDefine> findSubProcessStartNode(String defId, String subProcessNodeId) {
		IBpmNodeDefine sub = getNode(defId, subProcessNodeId);
		// Returns an empty list when the id is not an embedded sub-process node or when the
		// sub-process has no start event.
		return startOutgoing(sub instanceof SubProcNodeDefine ? startEvent(((SubProcNodeDefine) sub).getBpmChildProcDefine().getBpmNodeDefineList()) : null);
	}

	@Override
	public List<IBpmNodeDefine> findAutomaticNode(String defId) {
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine node : findNodeWithSubProcess(defId)) {
			// SERVICETASK covers every Task subtype other than user tasks, following createNode.
			if (NodeType.SERVICETASK.equals(node.getType())) {
				list.add(node);
			}
		}
		return list;
	}

	@Override
	public List<String> findAllNodeName(List<String> defIds) {
		// Names are collected from user and sign tasks across all given definitions, nested nodes
		// included. The LinkedHashSet drops repeats while keeping first-seen order, so two
		// definitions that both have a task named A yield a single A.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String defId : defIds) {
			for (IBpmNodeDefine node : findNodeWithSubProcess(defId)) {
				if ((NodeType.USERTASK.equals(node.getType()) || NodeType.SIGNTASK.equals(node.getType())) && StringUtil.isNotBlank(node.getName())) {
					names.add(node.getName());
				}
			}
		}
		return new ArrayList<String>(names);
	}
}

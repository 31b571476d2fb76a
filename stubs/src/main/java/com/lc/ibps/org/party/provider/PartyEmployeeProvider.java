package com.lc.ibps.org.party.provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;
import com.lc.ibps.org.vo.IdKeyVo;

/**
 * 替身（stubs）：组织服务员工接口的本地实现，查 PARTY_USER 表。
 */
@Service
public class PartyEmployeeProvider implements IPartyEmployeeService {
	@Resource
	private PartyEmployeeRepository partyEmployeeRepository;

	@Override
	public APIResult<Map<String, PartyEmployeePo>> findByIdsAsMap(IdKeyVo vo) {
		APIResult<Map<String, PartyEmployeePo>> result = new APIResult<Map<String, PartyEmployeePo>>();
		Map<String, PartyEmployeePo> map = new LinkedHashMap<String, PartyEmployeePo>();
		List<PartyEmployeePo> employees = partyEmployeeRepository.findByIds(vo == null ? null : vo.getIds());
		for (PartyEmployeePo employee : employees) {
			map.put(employee.getId(), employee);
		}
		result.setData(map);
		return result;
	}
}

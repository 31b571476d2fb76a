package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 替身（stubs）：替代表单服务的业务数据接口。
 */
public interface IBoInstanceService {
	/** 取业务数据；dataId 为空时得到空数据。 */
	APIResult<DataObjectModel> getDataObject(String saveType, String dataId, String boCode, Integer version);

	/** 新建业务数据：主键取数据中的主键字段，没有时生成；已存在的按主键覆盖。 */
	APIResult<DataObjectModel> createDataObject(DataObjectVo vo);

	/** 把 newData 合并到已存的数据上（同名字段以新值为准）。 */
	APIResult<Void> mergeDataObject(DataObjectModel model);
}

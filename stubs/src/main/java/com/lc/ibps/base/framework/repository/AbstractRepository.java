package com.lc.ibps.base.framework.repository;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 替身（stubs）：替代平台框架的通用仓库（Spring JDBC）：一张表一个 Po 类，属性 procInstId 对应列 PROC_INST_ID_；
 * 提供增删改查与按 QueryFilter 的条件、排序、分页查询，取值一律绑定为参数。
 */
public abstract class AbstractRepository<P extends AbstractPo> {
	@Resource
	protected JdbcTemplate jdbcTemplate;

	private final Class<P> poClass;
	private final String table;
	/** 列名（大写）到属性名。 */
	private volatile Map<String, String> columns;

	protected AbstractRepository(Class<P> poClass, String table) {
		this.poClass = poClass;
		this.table = table;
	}

	protected Map<String, String> columns() {
		if (columns == null) {
			Map<String, String> props = new LinkedHashMap<String, String>();
			for (PropertyDescriptor pd : PropertyAccessorFactory.forBeanPropertyAccess(newPo()).getPropertyDescriptors()) {
				if (pd.getWriteMethod() != null && pd.getReadMethod() != null) {
					props.put(pd.getName().toLowerCase(Locale.ROOT), pd.getName());
				}
			}
			columns = jdbcTemplate.query("SELECT * FROM " + table + " WHERE 1 = 0", rs -> {
				Map<String, String> map = new LinkedHashMap<String, String>();
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String column = meta.getColumnLabel(i).toUpperCase(Locale.ROOT);
					String prop = props.get(column.replace("_", "").toLowerCase(Locale.ROOT));
					if (prop != null) {
						map.put(column, prop);
					}
				}
				return map;
			});
		}
		return columns;
	}

	/** 列名或属性名转为本表的列名；不是本表的列时为 null。 */
	protected String column(String name) {
		if (name == null) {
			return null;
		}
		String upper = name.toUpperCase(Locale.ROOT);
		if (columns().containsKey(upper)) {
			return upper;
		}
		for (Map.Entry<String, String> entry : columns().entrySet()) {
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private P newPo() {
		return org.springframework.beans.BeanUtils.instantiateClass(poClass);
	}

	/** 一次查询用一个行映射：首行时按列标签算出各列对应的属性，之后每行只建 Po 并按此赋值。 */
	protected RowMapper<P> rowMapper() {
		return new RowMapper<P>() {
			/** 下标 i - 1 为第 i 列对应的属性；不是本表属性的列为 null。 */
			private String[] props;

			@Override
			public P mapRow(ResultSet rs, int rowNum) throws SQLException {
				if (props == null) {
					ResultSetMetaData meta = rs.getMetaData();
					props = new String[meta.getColumnCount()];
					for (int i = 1; i <= props.length; i++) {
						props[i - 1] = columns().get(meta.getColumnLabel(i).toUpperCase(Locale.ROOT));
					}
				}
				P po = newPo();
				BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(po);
				for (int i = 1; i <= props.length; i++) {
					String prop = props[i - 1];
					if (prop != null) {
						bw.setPropertyValue(prop, JdbcUtils.getResultSetValue(rs, i, bw.getPropertyType(prop)));
					}
				}
				return po;
			}
		};
	}

	public P get(String id) {
		return StringUtil.isBlank(id) ? null : getBy("ID_ = ?", id);
	}

	public List<P> findAll() {
		return jdbcTemplate.query("SELECT * FROM " + table, rowMapper());
	}

	public List<P> findByIds(List<String> ids) {
		if (BeanUtils.isEmpty(ids)) {
			return new ArrayList<P>();
		}
		return findBy("ID_ IN (" + placeholders(ids.size()) + ")", ids.toArray());
	}

	/** 按条件查询全部行（条件为本仓库写定的 SQL 片段，取值为参数）。 */
	protected List<P> findBy(String where, Object... args) {
		return jdbcTemplate.query("SELECT * FROM " + table + " WHERE " + where, rowMapper(), args);
	}

	protected P getBy(String where, Object... args) {
		List<P> list = findBy(where, args);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<P> query(QueryFilter queryFilter) {
		return query(queryFilter, null);
	}

	/**
	 * 按查询条件查询：过滤项、与列同名的命名参数（相等）、附加条件（extra 的第一个元素为 SQL 片段，其余为参数）；
	 * 有分页时返回带总数的 PageList。
	 */
	protected List<P> query(QueryFilter queryFilter, List<Object> extra) {
		List<String> conds = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		List<String> filtered = new ArrayList<String>();
		if (queryFilter != null) {
			for (Object[] filter : queryFilter.getFilters()) {
				String column = column((String) filter[0]);
				if (column != null) {
					addCondition(conds, args, column, filter[1], (QueryOP) filter[2]);
					filtered.add(column);
				}
			}
			for (Map.Entry<String, Object> param : queryFilter.getParams().entrySet()) {
				String column = param.getKey().toUpperCase(Locale.ROOT);
				if (columns().containsKey(column) && !filtered.contains(column) && BeanUtils.isNotEmpty(param.getValue())) {
					addCondition(conds, args, column, param.getValue(), QueryOP.EQUAL);
				}
			}
		}
		if (extra != null && !extra.isEmpty()) {
			conds.add("(" + extra.get(0) + ")");
			args.addAll(extra.subList(1, extra.size()));
		}
		String where = conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
		StringBuilder order = new StringBuilder();
		if (queryFilter != null) {
			for (String[] sort : queryFilter.getSorts()) {
				String column = column(sort[0]);
				if (column != null) {
					order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column).append("DESC".equalsIgnoreCase(sort[1]) ? " DESC" : " ASC");
				}
			}
		}
		if (order.length() == 0) {
			order.append(defaultOrder());
		}
		Page page = queryFilter == null ? null : queryFilter.getPage();
		if (page == null || page.getLimit() <= 0) {
			return jdbcTemplate.query("SELECT * FROM " + table + where + order, rowMapper(), args.toArray());
		}
		Integer total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + where, Integer.class, args.toArray());
		page.setTotalCount(total == null ? 0 : total);
		args.add(page.getLimit());
		args.add((page.getPageNo() - 1) * page.getLimit());
		List<P> rows = jdbcTemplate.query("SELECT * FROM " + table + where + order + " LIMIT ? OFFSET ?", rowMapper(), args.toArray());
		return new PageList<P>(rows, page);
	}

	/** 未指定排序时的排序：有创建时间列时按其倒序。 */
	protected String defaultOrder() {
		return columns().containsKey("CREATE_TIME_") ? " ORDER BY CREATE_TIME_ DESC, ID_ DESC" : " ORDER BY ID_";
	}

	private void addCondition(List<String> conds, List<Object> args, String column, Object value, QueryOP op) {
		if (op == QueryOP.IN) {
			List<Object> values = value instanceof Collection ? new ArrayList<Object>((Collection<?>) value)
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value.toString().split(","));
			if (values.isEmpty()) {
				conds.add("1 = 0");
				return;
			}
			conds.add(column + " IN (" + placeholders(values.size()) + ")");
			args.addAll(values);
		} else {
			conds.add(column + " = ?");
			args.add(value);
		}
	}

	/** count 个以逗号分隔的参数占位符 ?。 */
	public static String placeholders(int count) {
		return String.join(", ", Collections.nCopies(count, "?"));
	}

	/** 新增：主键为空时生成；有 createTime 属性且为空时取当前时间；为空的属性不写入，列取其默认值。 */
	public void create(P po) {
		if (StringUtil.isBlank(po.getId())) {
			po.setId(UniqueIdUtil.getId());
		}
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(po);
		if (bw.isWritableProperty("createTime") && bw.getPropertyValue("createTime") == null) {
			bw.setPropertyValue("createTime", new Date());
		}
		List<String> cols = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<String, String> entry : columns().entrySet()) {
			Object value = bw.getPropertyValue(entry.getValue());
			if (value != null) {
				cols.add(entry.getKey());
				args.add(value);
			}
		}
		jdbcTemplate.update("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + placeholders(cols.size()) + ")", args.toArray());
	}

	/** 按主键更新全部列；为空的创建人、创建时间保持原值。 */
	public void update(P po) {
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(po);
		if (bw.isWritableProperty("updateTime")) {
			bw.setPropertyValue("updateTime", new Date());
		}
		List<String> sets = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (Map.Entry<String, String> entry : columns().entrySet()) {
			Object value = bw.getPropertyValue(entry.getValue());
			boolean keep = value == null && ("CREATE_TIME_".equals(entry.getKey()) || "CREATE_BY_".equals(entry.getKey()));
			if (!"ID_".equals(entry.getKey()) && !keep) {
				sets.add(entry.getKey() + " = ?");
				args.add(value);
			}
		}
		args.add(po.getId());
		jdbcTemplate.update("UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE ID_ = ?", args.toArray());
	}

	public void deleteByIds(String... ids) {
		if (ids != null && ids.length > 0) {
			jdbcTemplate.update("DELETE FROM " + table + " WHERE ID_ IN (" + placeholders(ids.length) + ")", (Object[]) ids);
		}
	}

	/** 替身不加行锁，读取照常进行。 */
	public void setForUpdate() {
	}

	/** 替身不加行锁，无需清除。 */
	public void removeForUpdate() {
	}

	/** 替身不构造关联信息。 */
	public void setBuildInternal() {
	}

	/** 替身不构造关联信息，无需清除。 */
	public void removeBuildInternal() {
	}

	/** 替身不构造关联信息，原样返回。 */
	public List<P> buildInternal(List<P> list) {
		return list;
	}
}

package com.lc.ibps.file.server.repository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;

/**
 * 替身（stubs）：文件服务附件表 FILE_ATTACHMENT 的仓库：每行一个附件（文件名、扩展名、字节数、存放路径、上传时间）。
 */
@Repository
public class AttachmentRepository {
	@Resource
	private JdbcTemplate jdbcTemplate;

	/** 按ID查附件，得到 附件ID 到附件信息（值均为文本，空值为 null）。 */
	public Map<String, Map<String, String>> findByIds(List<String> ids) {
		Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
		if (ids == null || ids.isEmpty()) {
			return map;
		}
		String sql = "SELECT ID_, FILE_NAME_, EXT_, TOTAL_BYTES_, FILE_PATH_, CREATE_TIME_ FROM FILE_ATTACHMENT WHERE ID_ IN (" + AbstractRepository.placeholders(ids.size()) + ")";
		jdbcTemplate.query(sql, rs -> {
			Map<String, String> attachment = new LinkedHashMap<String, String>();
			attachment.put("id", rs.getString("ID_"));
			attachment.put("fileName", rs.getString("FILE_NAME_"));
			attachment.put("ext", rs.getString("EXT_"));
			attachment.put("totalBytes", rs.getString("TOTAL_BYTES_"));
			attachment.put("filePath", rs.getString("FILE_PATH_"));
			attachment.put("createTime", rs.getString("CREATE_TIME_"));
			map.put(attachment.get("id"), attachment);
		}, ids.toArray());
		return map;
	}
}

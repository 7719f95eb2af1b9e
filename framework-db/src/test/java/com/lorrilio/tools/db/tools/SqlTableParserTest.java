/*
 * Feeds CREATE TABLE text to SqlTableParser.parseCreateTableSql and checks the table id, field
 * list and index list it produces. The cases place keywords in different spots: a name right
 * before the parenthesis, inline PRIMARY KEY, DEFAULT before NOT NULL, and a named primary-key
 * constraint.
 */
package com.lorrilio.tools.db.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrilio.tools.db.bean.TablesForm;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlTableParserTest {

	@Test
	void parseCreateTableSql() {
		// The input mixes a "--" comment after a column, typed defaults, and table-level PRIMARY
		// KEY and UNIQUE KEY clauses.
		TablesForm t = SqlTableParser.parseCreateTableSql("create table t1 (\n  id int not null, -- 编号\n"
				+ "  amt decimal(10,2) not null default 10,\n  name varchar(20) null default 'x',\n"
				+ "  primary key (id),\n  unique key uk_name (name)\n);");
		assertEquals("T1", t.getTableId());
		// Ids, types and even the quoted default come back upper case ('x' becomes 'X'); the type
		// display keeps length and precision; isCanNull is 0 for NOT NULL and 1 for NULL; a column
		// with no default gives null.
		assertEquals(Arrays.asList("ID INT 0 null", "AMT DECIMAL(10,2) 0 10", "NAME VARCHAR(20) 1 'X'"), t.getFields().stream()
				.map(f -> f.getFieldId() + " " + f.getTypeDisName() + " " + f.getIsCanNull() + " " + f.getDefaultValue()).collect(Collectors.toList()));
		// The primary key entry has no name and a null isUnique; the unique key keeps its name
		// UK_NAME and has a null isPrimary.
		assertEquals(Arrays.asList("null ID 1 null", "UK_NAME NAME null 1"), t.getIndexs().stream()
				.map(i -> i.getIndexName() + " " + i.getFields() + " " + i.getIsPrimary() + " " + i.getIsUnique()).collect(Collectors.toList()));
	}

	@Test
	void parseKeywordsWhereverTheyStand() {
		// 表名紧贴左括号
		assertEquals("T2", SqlTableParser.parseCreateTableSql("create table t2(id int)").getTableId());
		// PRIMARY KEY 在行尾，DEFAULT 紧跟类型，NOT NULL 在默认值之后
		TablesForm t = SqlTableParser.parseCreateTableSql("create table t3 (id int primary key, amt int default 5 not null)");
		// Inline PRIMARY KEY sets isPrimary 1 but, with no NOT NULL, isCanNull stays 1; on AMT,
		// NOT NULL after the default still gives 0.
		assertEquals(Arrays.asList("ID 1 1 null", "AMT null 0 5"), t.getFields().stream()
				.map(f -> f.getFieldId() + " " + f.getIsPrimary() + " " + f.getIsCanNull() + " " + f.getDefaultValue()).collect(Collectors.toList()));
		// 具名约束的主键
		t = SqlTableParser.parseCreateTableSql("create table t4 (id int not null, constraint pk_t4 primary key (id))");
		// The constraint name pk_t4 is not kept as the index name.
		assertEquals(Arrays.asList("null ID 1 null"), t.getIndexs().stream()
				.map(i -> i.getIndexName() + " " + i.getFields() + " " + i.getIsPrimary() + " " + i.getIsUnique()).collect(Collectors.toList()));
	}
}

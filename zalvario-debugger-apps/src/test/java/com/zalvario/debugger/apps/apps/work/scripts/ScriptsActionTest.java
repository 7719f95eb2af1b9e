/*
 * Exercises the console's script-reading endpoints for module pages, procedure functions, select
 * components and system scripts against two seeded databases: the basic library and the DS-PG data
 * source. setUp seeds both databases and registers them through createProduct and
 * saveDataSourceDbInfo. It then gives SYS-B and SYS-D temporary install directories and sets
 * SYS-D's run status, so the endpoints can resolve local files. Each test uses lay to write a file
 * where a save would put it, then checks isChange flags, local versus database text, and that
 * restore deletes the file. removeLocalFiles clears those files after every test, and tearDown
 * resets the console once the databases are closed.
 */
package com.zalvario.debugger.apps.apps.work.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.zalvario.debugger.apps.ConsoleTestBase;
import com.zalvario.debugger.apps.PlatformDb;
import com.zalvario.debugger.apps.apps.debugger.util.OrgResult;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.util.FileSystemUtils;

/**
 * 脚本读取（/debugger/scripts/module-page、procedure、select、systemscript）：
 * 调试系统 SYS-B 在基础库（MariaDB，数据源 0000），业务系统 SYS-D 在数据源 DS-PG（PostgreSQL）。
 * 本地修改文件放在保存时写入的位置：安装目录下 files/pages、files/proc、files/select 与 webresources/pages/apps
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScriptsActionTest extends ConsoleTestBase {

	/**
	 * Column lists for PlatformDb.insert; each insert in setUp gives its values in the order of
	 * these names.
	 */
	private static final String SYSTEM_COLS = "SYSTEM_ID,SYSTEM_NAME,DIS_NAME,IS_BASIC_SYSTEM,IS_MANAGER,MASTER_SYSTEM_ID,DATA_SOURCE_ID,SHOW_ORDER";
	private static final String PAGE_COLS = "PAGE_ID,PAGE_NAME,MK_ID,SYSTEM_ID,XML";
	private static final String AUTH_COLS = "MK_ID,SYSTEM_ID,MK_NAME,MODEL_ID";
	private static final String PROC_COLS = "PROCEDURE_ID,PROCEDURE_ALIAS_ID,PROCEDURE_NAME,DATA_SOURCE_ID";
	private static final String FUN_COLS = "PROCEDURE_ID,FUN_ID,FUN_NAME,FUN_PARAMS,FUN_SCRIPT";
	private static final String COMP_COLS = "COMP_ID,COMP_NAME,DATA_SOURCE_ID,URL_TYPE,XML";

	/**
	 * basic holds the systems, models, auths, SYS-B's page, procedures PR-A and PR-B and component
	 * CP-B1; ds holds the rows read through data source DS-PG.
	 */
	private PlatformDb basic;
	private PlatformDb ds;
	/** SYS-B 与 SYS-D 的安装目录 */
	private Path sysB;
	private Path sysD;

	@BeforeAll
	void setUp() throws Exception {
		// Logs in before any request, including the product setup below.
		login();
		// SYS-D points at data source DS-PG with master SYS-B, and auth MK-1 sits under model
		// MD-2, which itself sits under MD-1; menuTree checks this tree. The auth whose MK_ID
		// equals SYS-D is what places page PG-D9 in the system page directory.
		basic = new PlatformDb(false, "gd_basic").loadSchema()
				.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-B", "基础", "主控台", 1, 1, null, "0000", 2)
				.insert("GD_SYSTEM", SYSTEM_COLS, "SYS-D", "业务", "业务系统", 0, 0, "SYS-B", "DS-PG", 1)
				.insert("GD_SYS_MODEL", "MODEL_ID,MODEL_NAME,SYSTEM_ID,ORDER_NO,PARENT_MODEL_ID", "MD-1", "订单管理", "SYS-D", 1, null)
				.insert("GD_SYS_MODEL", "MODEL_ID,MODEL_NAME,SYSTEM_ID,ORDER_NO,PARENT_MODEL_ID", "MD-2", "订单", "SYS-D", 2, "MD-1")
				.insert("GD_AUTH", AUTH_COLS, "MK-1", "SYS-D", "订单列表", "MD-2")
				.insert("GD_AUTH", AUTH_COLS, "SYS-D", "SYS-D", "系统", "NONE")
				.insert("GD_AUTH", AUTH_COLS, "MK-B", "SYS-B", "首页", null)
				.insert("GD_MODULE_PAGE", PAGE_COLS, "PG-B1", "首页", "MK-B", "SYS-B", "<b1/>")
				.insert("GD_PROCEDURE", PROC_COLS, "PR-A", "a", "过程A", "0000")
				.insert("GD_PROCEDURE", PROC_COLS, "PR-B", "b", "过程B", "0000")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-A", "f1", "方法1", null, "a1")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-A", "f2", "方法2", null, "a2")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-A", "f3", "方法3", null, "a3")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-B", "f1", "方法1", null, "b1")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-B", "g1", "方法G", null, "bg")
				.insert("GD_MODULE_COMPS", COMP_COLS, "CP-B1", "下拉B", "0000", 2, "<cb/>");
		// PR-X carries data source OTHER, so a DS-PG procedure tree holds only PR-D. CP-D2 has
		// URL_TYPE 1 while CP-D1 has 2, and selectList expects only CP-D1.
		ds = new PlatformDb(true, "gd_ds").loadSchema()
				.insert("GD_MODULE_PAGE", PAGE_COLS, "PG-D1", "订单页", "MK-1", "SYS-D", "<d1/>")
				.insert("GD_MODULE_PAGE", PAGE_COLS, "PG-D9", "系统页", "SYS-D", "SYS-D", "<d9/>")
				.insert("GD_PROCEDURE", PROC_COLS, "PR-D", "d", "过程D", "DS-PG")
				.insert("GD_PROCEDURE", PROC_COLS, "PR-X", "x", "其他", "OTHER")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-D", "fa", "方法A", "[{\"name\":\"id\"}]", "return 1;")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-D", "fb", "方法B", null, "return 2;")
				.insert("GD_PROCEDURE_SCRIPT", FUN_COLS, "PR-X", "fx", "方法X", null, "x")
				.insert("GD_MODULE_COMPS", COMP_COLS, "CP-D1", "下拉D", "DS-PG", 2, "<c1/>")
				.insert("GD_MODULE_COMPS", COMP_COLS, "CP-D2", "树D", "DS-PG", 1, "<c2/>")
				.insert("GD_SYSTEM_SCRIPT", "SYSTEM_ID,SCRIPT_TYPE,USE_REMARK,SCRIPT", "SYS-D", 1, "启动", "s1")
				.insert("GD_SYSTEM_SCRIPT", "SYSTEM_ID,SCRIPT_TYPE,USE_REMARK,SCRIPT", "SYS-D", 2, "定时", "s2");
		// Registers the basic database as the dev product, then attaches ds as data source DS-PG,
		// so requests naming DS-PG read the second database.
		assertOk(get("/debugger/product/createProduct.htm?envName=dev&" + basic.form()));
		assertOk(get("/debugger/product/saveDataSourceDbInfo.htm?dataSourceId=DS-PG&" + ds.form()));
		// 安装目录与运行状态由安装任务写入，这里直接给出
		sysB = Files.createTempDirectory(RUN_PATH, "sys-b");
		sysD = Files.createTempDirectory(RUN_PATH, "sys-d");
		SystemConfig.getInstance().getSystem("SYS-B").setInstallPath(sysB.toString());
		SystemInfo d = SystemConfig.getInstance().getSystem("SYS-D");
		d.setInstallPath(sysD.toString());
		d.setRunStatus(1);
		// Persists the edited install paths and run status before any test runs.
		SystemConfig.getInstance().save();
	}

	@AfterAll
	void tearDown() throws Exception {
		// Both databases are closed before the console is reset.
		basic.close();
		ds.close();
		// 库已删除：还原为未初始化的控制台，不把本类的项目留给其他测试类
		resetConsole();
	}

	/**
	 * Runs after every test and removes only the files and webresources subtrees. The install
	 * directories themselves stay, so sysB and sysD remain valid for the next test.
	 */
	@AfterEach
	void removeLocalFiles() throws Exception {
		for (Path root : new Path[] { sysB, sysD }) {
			FileSystemUtils.deleteRecursively(root.resolve("files"));
			FileSystemUtils.deleteRecursively(root.resolve("webresources"));
		}
	}

	/**
	 * Creates the parent directories, then writes text as UTF-8, overwriting any existing file. It
	 * returns the file path so a test can later check that restore deleted it.
	 */
	private static Path lay(Path root, String file, String text) throws Exception {
		Path f = root.resolve(file);
		Files.createDirectories(f.getParent());
		return Files.write(f, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fails with an exception when the member is missing or JSON null, so a call doubles as a
	 * presence check.
	 */
	private static String str(JsonObject o, String name) {
		return o.get(name).getAsString();
	}

	private static JsonObject at(JsonArray a, int i) {
		return a.get(i).getAsJsonObject();
	}

	@Test
	void menuTree() throws Exception {
		// Gives PG-D1 a local copy, so it should be flagged as changed while PG-D9, with no file,
		// is not.
		lay(sysD, "files/pages/PG-D1.json", "<local/>");
		JsonArray list = assertOk(get("/debugger/scripts/module-page/getMenuTree.htm?systemId=SYS-D")).getAsJsonArray("list");
		// Two top-level entries are expected: the system page directory first, then model MD-1.
		assertEquals(2, list.size());
		// 菜单编码等于系统编码的菜单归入最前面的“系统页面”目录
		JsonObject sysDir = at(list, 0);
		assertEquals("系统页面", str(sysDir, "modelName"));
		JsonObject sysPage = at(at(sysDir.getAsJsonArray("auths"), 0).getAsJsonArray("pages"), 0);
		assertEquals("PG-D9", str(sysPage, "pageId"));
		assertEquals(0, sysPage.get("isChange").getAsInt());

		// MD-2 shows up under MD-1's childs because of its PARENT_MODEL_ID.
		JsonObject child = at(at(list, 1).getAsJsonArray("childs"), 0);
		assertEquals("MD-2", str(child, "modelId"));
		JsonObject page = at(at(child.getAsJsonArray("auths"), 0).getAsJsonArray("pages"), 0);
		assertEquals("PG-D1", str(page, "pageId"));
		assertEquals(1, page.get("isChange").getAsInt());
		// The tree leaves page XML as JSON null, even for a changed page.
		assertTrue(page.get("xml").isJsonNull());
	}

	@Test
	void pageScript() throws Exception {
		String q = "?systemId=SYS-D&pageId=PG-D1";
		assertEquals("<d1/>", str(assertOk(get("/debugger/scripts/module-page/getPageScript.htm" + q)).getAsJsonObject("page"), "xml"));
		// With no local file, getPageVersion answers with an error rather than two equal versions.
		assertError(get("/debugger/scripts/module-page/getPageVersion.htm" + q), "当前页面没有被修改");

		Path f = lay(sysD, "files/pages/PG-D1.json", "<local/>");
		// Once the file exists, getPageScript returns the local text instead of the database XML.
		assertEquals("<local/>", str(assertOk(get("/debugger/scripts/module-page/getPageScript.htm" + q)).getAsJsonObject("page"), "xml"));
		JsonObject version = assertOk(get("/debugger/scripts/module-page/getPageVersion.htm" + q));
		assertEquals("<local/>", str(version, "localscript"));
		assertEquals("<d1/>", str(version, "dbscript"));

		// Restore is checked only by the local file being gone afterwards.
		assertOk(get("/debugger/scripts/module-page/restoreChangeScript.htm" + q));
		assertFalse(Files.exists(f));
	}

	@Test
	void javaScriptFile() throws Exception {
		String q = "/debugger/scripts/module-page/getJavaScriptFile.htm?mkId=MK-B&pageId=PG-B1";
		// A missing JS file comes back inside a successful response, with its path relative to the
		// install directory, not as an error.
		assertEquals("脚本文件不存在[webresources/pages/apps/MK-B/PG-B1.js]", str(assertOk(get(q)), "script"));
		lay(sysB, "webresources/pages/apps/MK-B/PG-B1.js", "var a = 1;");
		assertEquals("var a = 1;", str(assertOk(get(q)), "script"));
	}

	@Test
	void pageChangeVersions() throws Exception {
		String q = "/debugger/scripts/module-page/getChangeVersions.htm";
		// With no changed pages the list member is absent; the procedure and select variants below
		// return an empty list instead.
		assertFalse(assertOk(get(q)).has("list"));
		// The response joins the file's page id with the system name and auth name from the basic
		// database: 基础 and 首页 for PG-B1.
		lay(sysB, "files/pages/PG-B1.json", "<local/>");
		JsonArray list = assertOk(get(q)).getAsJsonArray("list");
		assertEquals(1, list.size());
		assertEquals("PG-B1", str(at(list, 0), "pageId"));
		assertEquals("基础", str(at(list, 0), "systemName"));
		assertEquals("首页", str(at(list, 0), "mkName"));
	}

	@Test
	void procTree() throws Exception {
		lay(sysD, "files/proc/PR-D@fa.script", "return 9;");
		JsonArray list = assertOk(get("/debugger/scripts/procedure/getProcTree.htm?dataSourceId=DS-PG")).getAsJsonArray("list");
		assertEquals(1, list.size());
		JsonArray funs = at(list, 0).getAsJsonArray("funs");
		// PR-D has fa and fb; fa comes first, is changed, and has its FUN_PARAMS text parsed into
		// a params array whose first name is id.
		assertEquals(2, funs.size());
		assertEquals(1, at(funs, 0).get("isChange").getAsInt());
		assertEquals("id", str(at(at(funs, 0).getAsJsonArray("params"), 0), "name"));
		assertEquals(0, at(funs, 1).get("isChange").getAsInt());
	}

	@Test
	void procFun() throws Exception {
		String q = "?dataSourceId=DS-PG&procedureId=PR-D&funId=fa";
		JsonObject bean = assertOk(get("/debugger/scripts/procedure/getFunInfo.htm" + q)).getAsJsonObject("bean");
		assertEquals("return 1;", str(bean, "funScript"));
		assertEquals(0, bean.get("isChange").getAsInt());
		JsonObject version = assertOk(get("/debugger/scripts/procedure/getProcFunVersion.htm" + q));
		// For an unchanged function, localscript is JSON null rather than an error, unlike
		// getPageVersion.
		assertTrue(version.get("localscript").isJsonNull());

		Path f = lay(sysD, "files/proc/PR-D@fa.script", "return 9;");
		bean = assertOk(get("/debugger/scripts/procedure/getFunInfo.htm" + q)).getAsJsonObject("bean");
		assertEquals("return 9;", str(bean, "funScript"));
		// getFunInfo returns the local text as funScript and sets isChange to 1.
		assertEquals(1, bean.get("isChange").getAsInt());
		version = assertOk(get("/debugger/scripts/procedure/getProcFunVersion.htm" + q));
		assertEquals("return 9;", str(version, "localscript"));
		assertEquals("return 1;", str(version, "dbscript"));

		assertOk(get("/debugger/scripts/procedure/restoreChangeScript.htm" + q));
		assertFalse(Files.exists(f));
	}

	@Test
	void procChangeVersions() throws Exception {
		String q = "/debugger/scripts/procedure/getChangeVersions.htm";
		assertEquals(0, assertOk(get(q)).getAsJsonArray("list").size());
		// Three files over two procedures check grouping: PR-A gets f1 and f2, and PR-B gets only
		// g1.
		lay(sysB, "files/proc/PR-A@f1.script", "x");
		lay(sysB, "files/proc/PR-A@f2.script", "x");
		lay(sysB, "files/proc/PR-B@g1.script", "x");
		// 每个过程只出现一次，带着它被修改的方法（PR-A 的 f3、PR-B 的 f1 未修改）
		JsonArray list = assertOk(get(q)).getAsJsonArray("list");
		assertEquals(2, list.size());
		assertEquals("PR-A", str(at(list, 0), "procedureId"));
		JsonArray funsA = at(list, 0).getAsJsonArray("funs");
		assertEquals(2, funsA.size());
		assertEquals("f1", str(at(funsA, 0), "funId"));
		assertEquals("f2", str(at(funsA, 1), "funId"));
		assertEquals("PR-B", str(at(list, 1), "procedureId"));
		JsonArray funsB = at(list, 1).getAsJsonArray("funs");
		assertEquals(1, funsB.size());
		assertEquals("g1", str(at(funsB, 0), "funId"));
	}

	@Test
	void selectList() throws Exception {
		lay(sysD, "files/select/CP-D1.script", "<local/>");
		JsonArray list = assertOk(get("/debugger/scripts/select/getSelectList.htm?dataSourceId=DS-PG")).getAsJsonArray("list");
		// CP-D2 is excluded, leaving one entry, and the local file marks CP-D1 as changed.
		assertEquals(1, list.size());
		assertEquals("CP-D1", str(at(list, 0), "compId"));
		assertEquals(1, at(list, 0).get("isChange").getAsInt());
	}

	@Test
	void compScript() throws Exception {
		String q = "?dataSourceId=DS-PG&compId=CP-D1";
		assertEquals("<c1/>", str(assertOk(get("/debugger/scripts/select/getCompInfo.htm" + q)).getAsJsonObject("bean"), "xml"));
		// An unchanged component reports localscript as JSON null.
		assertTrue(assertOk(get("/debugger/scripts/select/getSelectCompScript.htm" + q)).get("localscript").isJsonNull());

		Path f = lay(sysD, "files/select/CP-D1.script", "<local/>");
		JsonObject bean = assertOk(get("/debugger/scripts/select/getCompInfo.htm" + q)).getAsJsonObject("bean");
		assertEquals("<local/>", str(bean, "xml"));
		assertEquals(1, bean.get("isChange").getAsInt());
		JsonObject version = assertOk(get("/debugger/scripts/select/getSelectCompScript.htm" + q));
		assertEquals("<local/>", str(version, "localscript"));
		assertEquals("<c1/>", str(version, "dbscript"));

		// Restore deletes the local component file.
		assertOk(get("/debugger/scripts/select/restoreChangeScript.htm" + q));
		assertFalse(Files.exists(f));
	}

	@Test
	void selectChangeVersions() throws Exception {
		String q = "/debugger/scripts/select/getChangeVersions.htm";
		// No files yet: an empty list, not an absent member.
		assertEquals(0, assertOk(get(q)).getAsJsonArray("list").size());
		lay(sysB, "files/select/CP-B1.script", "<local/>");
		JsonArray list = assertOk(get(q)).getAsJsonArray("list");
		assertEquals(1, list.size());
		assertEquals("CP-B1", str(at(list, 0), "compId"));
	}

	@Test
	void systemScripts() throws Exception {
		JsonArray list = assertOk(get("/debugger/scripts/systemscript/getScriptList.htm?systemId=SYS-D")).getAsJsonArray("list");
		assertEquals(2, list.size());
		// scriptType picks one of SYS-D's two rows; type 2 gives remark 定时 and script s2.
		JsonObject bean = assertOk(get("/debugger/scripts/systemscript/getScriptInfo.htm?systemId=SYS-D&scriptType=2")).getAsJsonObject("bean");
		assertEquals("定时", str(bean, "useRemark"));
		assertEquals("s2", str(bean, "script"));
	}

	@Test
	void pageJavaScripts() throws Exception {
		String q = "?mkId=MK-B&pageId=PG-B1";
		// A page JS file alone is not listed as changed; the next request checks that.
		Path js = lay(sysB, "webresources/pages/apps/MK-B/PG-B1.js", "var a = 2;");
		assertFalse(assertOk(get("/debugger/scripts/systemscript/getPageJavaScripts.htm")).has("list"));

		// 保存页面 JS 时原文件备份为 .backup.js
		Path bak = lay(sysB, "webresources/pages/apps/MK-B/PG-B1.backup.js", "var a = 1;");
		// With a .backup.js beside it, the page is listed and joined with auth name 首页.
		JsonArray list = assertOk(get("/debugger/scripts/systemscript/getPageJavaScripts.htm")).getAsJsonArray("list");
		assertEquals(1, list.size());
		assertEquals("PG-B1", str(at(list, 0), "pageId"));
		assertEquals("首页", str(at(list, 0), "mkName"));
		// The current JS is reported as localscript and the backup as dbscript.
		JsonObject version = assertOk(get("/debugger/scripts/systemscript/getPageScriptVersion.htm" + q));
		assertEquals("var a = 2;", str(version, "localscript"));
		assertEquals("var a = 1;", str(version, "dbscript"));

		// Restore leaves the page file with the backup's text and deletes the backup.
		assertOk(get("/debugger/scripts/systemscript/restoreChangeScript.htm" + q));
		assertFalse(Files.exists(bak));
		assertEquals("var a = 1;", Files.readString(js));

		// 再次还原：已没有备份，当前页面文件保留
		assertError(get("/debugger/scripts/systemscript/restoreChangeScript.htm" + q), "页面备份文件不存在，无法还原");
		assertEquals("var a = 1;", Files.readString(js));
	}

	@Test
	void savesNeedLicence() throws Exception {
		// Captures the message OrgResult raises in this environment, then expects every save
		// endpoint to fail with exactly that text.
		String refused = assertThrows(BaseException.class, OrgResult::isValidWithException).getMessage();
		assertError(get("/debugger/scripts/module-page/savePageScript.htm?flag=0&systemId=SYS-D&pageId=PG-D1&json=PGEvPg=="), refused);
		assertError(get("/debugger/scripts/module-page/savePageJavaScript.htm?flag=0&mkId=MK-B&pageId=PG-B1&json=PGEvPg=="), refused);
		assertError(get("/debugger/scripts/procedure/saveProcScript.htm?flag=0&dataSourceId=DS-PG&procedureId=PR-D&funId=fa&json=PGEvPg=="), refused);
		assertError(get("/debugger/scripts/select/saveCompScript.htm?flag=0&dataSourceId=DS-PG&compId=CP-D1&json=PGEvPg=="), refused);
		// None of the refused saves created a files directory under SYS-D.
		assertFalse(Files.exists(sysD.resolve("files")));
	}
}

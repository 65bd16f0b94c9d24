/*
 * Exercises DataSourceManager and the module class loaders that supply its drivers, over in-memory
 * HSQLDB databases that each test names apart, and a ModuleServiceImpl built over a temporary
 * module folder.
 */
package com.drarara.xdi.runtime.connection.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.core.module.impl.ModuleServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data sources (pooled or not) over the drivers of the modules, and the
 * modules themselves.
 */
class DataSourceManagerTest {

	/**
	 * The driver is looked up in the module named internal; pool selects a pooled or a plain data
	 * source.
	 */
	static DataSourceConfiguration hsqldb(String db, boolean pool) {
		DataSourceConfiguration c = new DataSourceConfiguration().enablePool(pool);
		c.jdbcParameters().driver("org.hsqldb.jdbcDriver").url("jdbc:hsqldb:mem:" + db).username("SA").password("").moduleName("internal");
		return c;
	}

	@Test
	void poolsAreSharedByEqualParametersAndInitStatementsRunOnNewConnections() throws Exception {
		DataSourceConfiguration c = hsqldb("dsm1", false);
		// The COUNT on T only succeeds because the init statements ran on the new connection; the
		// table is new, so the count is 0.
		c.jdbcParameters().connectionInitSqls(List.of("CREATE TABLE IF NOT EXISTS T (V INT)", "SET SCHEMA PUBLIC"));
		try (Connection conn = DataSourceManager.instance().getDataSource(c).getConnection();
				ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM T")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}

		DataSource pool = DataSourceManager.instance().getDataSource(hsqldb("dsm2", true));
		assertInstanceOf(HikariDataSourceImpl.class, pool);
		// Two separately built configurations with equal parameters get the same pool; another
		// database name, dsm3, gets a new one.
		assertSame(pool, DataSourceManager.instance().getDataSource(hsqldb("dsm2", true)));
		assertNotSame(pool, DataSourceManager.instance().getDataSource(hsqldb("dsm3", true)));
		try (Connection conn = pool.getConnection()) {
			assertEquals(true, conn.getAutoCommit());
		}
	}

	@Test
	void aDriverOrAModuleThatCannotBeFoundIsReported() {
		DataSourceConfiguration c = hsqldb("dsm4", false);
		c.jdbcParameters().driver("org.example.NoDriver");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> DataSourceManager.instance().getDataSource(c));
		// A missing driver class comes out as IllegalArgumentException with the
		// ClassNotFoundException as its cause.
		assertInstanceOf(ClassNotFoundException.class, e.getCause());

		// An unknown module is reported the same way; asking the provider directly for a missing
		// class throws ClassLoaderServiceException instead.
		assertThrows(IllegalArgumentException.class, () -> DataSourceManager.instance().getDataSource(withModule(hsqldb("dsm5", false), "noSuchModule")));
		assertThrows(ClassLoaderServiceProvider.ClassLoaderServiceException.class,
				() -> ClassLoaderServiceProvider.instance().getClassLoader("internal", "org.example.NoDriver"));
	}

	static DataSourceConfiguration withModule(DataSourceConfiguration c, String module) {
		c.jdbcParameters().moduleName(module);
		return c;
	}

	@Test
	void aModuleIsAFolderOfJarsWithAnOptionalDescriptor(@TempDir Path modules) throws Exception {
		Path lib = Files.createDirectories(modules.resolve("HSQL/lib"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("driver.jar")))) {
			// An entry found only in this jar shows whether the module loader reads the lib
			// folder.
			jar.putNextEntry(new ZipEntry("module-only.txt"));
		}
		// The descriptor sits at the module root beside lib; the module bare gets neither jars nor
		// descriptor.
		Files.writeString(modules.resolve("HSQL/module_descriptor.properties"), "baseModule.id=hsql\nbaseModule.version=27\n");
		Files.createDirectories(modules.resolve("bare"));
		ModuleServiceImpl service = new ModuleServiceImpl(modules.toFile());

		ClassLoader cl = service.getClassLoader("HSQL");
		assertNotNull(cl.getResource("module-only.txt"));
		// The tests' own loader does not see the entry, yet platform classes still resolve to the
		// same String class.
		assertNull(getClass().getClassLoader().getResource("module-only.txt"));
		assertSame(String.class, cl.loadClass("java.lang.String"));
		assertEquals("hsql", service.getModule("HSQL").getDescriptor().getBaseModuleInfo().getId());
		assertEquals(27, service.getModule("HSQL").getDescriptor().getBaseModuleInfo().getVersion());
		// Without a descriptor file the module still has a descriptor, with a null version.
		assertNull(service.getModule("bare").getDescriptor().getBaseModuleInfo().getVersion());
		assertNull(service.getModule("missing"));

		service.reloadAllModules();
		// Reloading builds new loaders, so one taken before is not handed out afterwards.
		assertNotSame(cl, service.getClassLoader("HSQL"));
	}
}

/*
 * Tests how a job finds its config: a local path given as argument, the classpath default when
 * none is given, a refused missing file, and an HDFS path served by a one-node MiniDFSCluster. It
 * also checks the helper that reads a key as either one object or a list of objects.
 */
package com.seldatro.spark.config

import java.nio.file.{Files, Path}

import com.seldatro.spark.CopyJob
import com.typesafe.config.{ConfigException, ConfigFactory}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigUtilTest {

  @Test
  def localFileAndClasspathDefault(@TempDir dir: Path): Unit = {
    val conf = Files.write(dir.resolve("job.conf"), "entity = local".getBytes)
    assertEquals("local", ConfigUtil.getConfigFromArgs(null, Seq(conf.toString)).getString("entity"))
    // With no arguments the classpath application.conf is used, whose source key is "classpath".
    assertEquals("classpath", ConfigUtil.getConfigFromArgs(null, Seq()).getString("source"))
  }

  @Test
  def missingFileIsRefusedAndEndsTheJobWithMinusOne(@TempDir dir: Path): Unit = {
    val missing = dir.resolve("missing.conf").toString
    val error = assertThrows(classOf[RuntimeException], () => ConfigUtil.getConfigFromArgs(null, Seq(missing)))
    assertTrue(error.getMessage.contains("does not exist"))
    // Through runTask the same error becomes exit code -1 instead of an exception.
    assertEquals(-1, new CopyJob().runTask(Array(missing)))
  }

  @Test
  def jobReadsItsConfigFromHdfs(@TempDir dir: Path): Unit = {
    val cluster = new MiniDFSCluster.Builder(new Configuration(), dir.resolve("hdfs").toFile).numDataNodes(1).build()
    try {
      val hdfsConf = new org.apache.hadoop.fs.Path(cluster.getURI.toString + "/jobs/job.conf")
      val out = cluster.getFileSystem.create(hdfsConf)
      // Only the config goes to HDFS; its input path still names the local file.
      out.write(Files.readAllBytes(java.nio.file.Paths.get(CopyJob.configFile(dir))))
      out.close()
      val job = new CopyJob()
      assertEquals(0, job.runTask(Array(hdfsConf.toString)))
      // job.config holds the config loaded from HDFS.
      assertEquals("copy", job.config.getString("entity"))
      assertEquals(3L, job.processInfo.getLinesReaded())
    } finally cluster.shutdown()
  }

  @Test
  def configListOrSingleConfig(): Unit = {
    // "one" is a single object and "many" a list; both come back as a Seq of configs, and an
    // absent key throws ConfigException.Missing.
    val config = ConfigUtil.ConfigUtil(ConfigFactory.parseString("one { type = a }, many = [{ type = b }, { type = c }]"))
    assertEquals(Seq("a"), config.getConfigListOrConfig("one").map(_.getString("type")))
    assertEquals(Seq("b", "c"), config.getConfigListOrConfig("many").map(_.getString("type")))
    assertThrows(classOf[ConfigException.Missing], () => config.getConfigListOrConfig("none"))
  }
}

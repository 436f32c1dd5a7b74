/*
 * Tests the REST outputs against an in-process HTTP server on a free loopback port, whose /metrics
 * handler queues each request's content type, authorization header and parsed JSON body. Batch and
 * streaming outputs are built from config entries, where an entry with incomplete credentials is
 * refused while the complete entry beside it still posts. A raw socket answers one request by hand
 * to check that the streaming output closes its connection after saving, and a last test checks
 * how the type key picks an output.
 */
package com.seldatro.spark.metric

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetAddress, InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.seldatro.spark.metric.Output.streaming.{ConsoleStreamingMetricOutput, StreamingMetricOutput}
import com.seldatro.spark.metric.Output.{ConsoleMetricOutput, MetricOutput}
import com.seldatro.spark.metric.model.BusinessInformation
import com.seldatro.spark.metric.model.streaming.DefaultStreamingListenerModel
import com.sun.net.httpserver.HttpServer
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.metric.DefaultListener
import org.apache.spark.streaming.scheduler.{DefaultStreamingListener, StreamingListenerBatchCompleted}
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

@TestInstance(Lifecycle.PER_CLASS)
class RestMetricOutputTest {

  /**
   * One captured request; the body is parsed so tests compare JSON fields rather than text.
   */
  case class Received(contentType: String, authorization: String, body: JValue)

  /**
   * The handler thread adds and the test thread polls, so a blocking queue passes requests across
   * with a timeout.
   */
  private val received = new LinkedBlockingQueue[Received]()
  /**
   * Port 0 takes a free port; url reads it back once the server has started.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/metrics", exchange => {
    val headers = exchange.getRequestHeaders
    val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    received.add(Received(headers.getFirst("Content-Type"), headers.getFirst("Authorization"), parse(body)))
    // A length of -1 sends the 200 status with no response body.
    exchange.sendResponseHeaders(200, -1)
    exchange.close()
  })
  server.start()
  private val url = s"http://127.0.0.1:${server.getAddress.getPort}/metrics"

  @AfterAll
  def stopServer(): Unit = server.stop(0)

  /**
   * auth = true with credentials fills the Authorization header; callers leave out user or
   * password to build an entry the outputs refuse.
   */
  private def rest(credentials: String): String =
    s"""{ type = "REST", url = "$url", auth = true, $credentials }"""

  private def nextRequest(): Received = {
    // Waits up to 10 s; null means no request arrived.
    val request = received.poll(10, TimeUnit.SECONDS)
    assertNotNull(request, "no request reached the server")
    assertEquals("application/json", request.contentType)
    assertEquals("Basic dXNlcjpwYXNz", request.authorization)
    request
  }

  @Test
  def batchMetricsArePostedBesideARefusedOutput(): Unit = {
    val incomplete = rest("""user = "user"""")
    // An entry with a user but no password fails at construction.
    assertThrows(classOf[IllegalArgumentException], () => MetricOutput(ConfigFactory.parseString(incomplete)))
    val utils = new MetricUtils {
      val config: Config = ConfigFactory.parseString(s"""sparkMetrics {
        listeners = [default]
        output = [$incomplete, ${rest("""user = "user", password = "pass"""")}] }""")
    }
    // The incomplete entry is built beside the complete one; only the complete one posts, as the
    // single request read below shows.
    utils.createMetricsFromConfig()
    val listener = utils.metrics.head.asInstanceOf[DefaultListener]
    listener.setApplicationId("run-1")
    listener.result.recordsRead = 5
    // The non-ASCII entity must survive the UTF-8 decoding the handler applies.
    utils.saveMetrics(BusinessInformation(exitCode = 3, entity = "año"))

    val body = nextRequest().body
    assertEquals(JString("spark"), body \ "application")
    assertEquals(JString("run-1"), body \ "metrics" \ "runId")
    // The batch body carries these numbers with a fractional part, so parse yields JDouble here
    // but JInt in the streaming body.
    assertEquals(JDouble(5), body \ "metrics" \ "recordsRead")
    assertEquals(JDouble(3), body \ "metrics" \ "exitCode")
    assertEquals(JString("año"), body \ "metrics" \ "entity")
  }

  @Test
  def streamingMetricsArePostedForEachCompletedBatch(): Unit = {
    val incomplete = ConfigFactory.parseString(rest("""password = "pass""""))
    assertThrows(classOf[IllegalArgumentException], () => StreamingMetricOutput(incomplete))
    val listener = new DefaultStreamingListener(BusinessInformation(entity = "año-stream"))
    // createOutputs keeps only the entry that could be built.
    listener.createOutputs(Seq(incomplete, ConfigFactory.parseString(rest("""user = "user", password = "pass""""))))
    assertEquals(1, listener.outputs.size)

    listener.onBatchCompleted(StreamingListenerBatchCompleted(StreamingEvents.batch(1000, 7, Some(1010), Some(1050))))
    val body = nextRequest().body
    assertEquals(JString("spark-streaming"), body \ "application")
    assertEquals(JInt(1), body \ "metrics" \ "batches" \ "completed")
    assertEquals(JInt(7), body \ "metrics" \ "records" \ "processed")
    assertEquals(JString("año-stream"), body \ "metrics" \ "entity")
  }

  @Test
  def streamingOutputLetsGoOfItsConnectionAfterASave(): Unit = {
    // Backlog 1 on loopback; the test plays the server itself to see how the connection ends.
    val socketServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val output = StreamingMetricOutput[DefaultStreamingListenerModel](ConfigFactory.parseString(
      s"""{ type = rest, url = "http://127.0.0.1:${socketServer.getLocalPort}/metrics", auth = false }"""))
    // save runs on its own thread because it waits for the response written below.
    val saving = new Thread(() => output.save(DefaultStreamingListenerModel(BusinessInformation())))
    saving.start()
    val socket = socketServer.accept()
    socket.setSoTimeout(5000)
    val in = new BufferedReader(new InputStreamReader(socket.getInputStream, StandardCharsets.ISO_8859_1))
    // Reads the request headers up to the blank line, then skips the body by its Content-Length so
    // the next read sees only what follows it.
    val headers = Iterator.continually(in.readLine()).takeWhile(_.nonEmpty).toList
    in.skip(headers.collectFirst { case h if h.toLowerCase.startsWith("content-length:") => h.drop(15).trim.toLong }.get)
    socket.getOutputStream.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1))
    // Waits for save to finish before checking whether the connection was closed.
    saving.join(5000)
    // End of stream: the output closed the connection instead of keeping it open in a pool
    assertEquals(-1, in.read())
    socket.close()
    socketServer.close()
  }

  @Test
  def outputTypeIgnoresCaseAndDefaultsToConsole(): Unit = {
    // The type is matched without regard to case, and an unknown type falls back to the console
    // output for batch and streaming alike.
    assertTrue(MetricOutput(ConfigFactory.parseString("type = Console")).isInstanceOf[ConsoleMetricOutput])
    assertTrue(MetricOutput(ConfigFactory.parseString("type = unknown")).isInstanceOf[ConsoleMetricOutput])
    assertTrue(StreamingMetricOutput(ConfigFactory.parseString("type = unknown")).isInstanceOf[ConsoleStreamingMetricOutput[_]])
  }
}

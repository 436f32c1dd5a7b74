/*
 * Tests the Kafka outputs against an embedded broker started once for the class and stopped after
 * all tests. Batch metrics go out through MetricOutput from a DefaultListener, streaming metrics
 * from DefaultStreamingListener on each completed batch; consume reads back the first keyed record
 * on a topic and decodes its Avro value. Each test uses its own topic, so records do not cross
 * between tests. Configs lacking topic or bootstrapServers are refused when the output is built.
 */
package com.seldatro.spark.metric

import com.seldatro.spark.metric.Output.streaming.StreamingMetricOutput
import com.seldatro.spark.metric.Output.{KafkaMetricOutput, MetricOutput}
import com.seldatro.spark.metric.model.BusinessInformation
import com.seldatro.spark.metric.model.streaming.DefaultStreamingListenerModel
import com.typesafe.config.{Config, ConfigFactory}
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.avro.Schema
import org.apache.avro.generic.{GenericDatumReader, GenericRecord}
import org.apache.avro.io.DecoderFactory
import org.apache.kafka.common.serialization.{ByteArrayDeserializer, StringDeserializer}
import org.apache.spark.metric.DefaultListener
import org.apache.spark.streaming.scheduler.{DefaultStreamingListener, StreamingListenerBatchCompleted}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import scala.concurrent.duration._

/**
 * Gives a test the record schema that KafkaMetricOutput writes with.
 */
class KafkaRecordSchema(config: Config) extends KafkaMetricOutput(config) {
  /**
   * Lets the test decode with the same schema KafkaMetricOutput writes with.
   */
  def schema: Schema = getSchema
}

@TestInstance(Lifecycle.PER_CLASS)
class KafkaMetricOutputTest {

  /**
   * Port 0 lets Kafka and ZooKeeper take free ports; kafkaConfig reads the chosen Kafka port from
   * kafka.config.
   */
  private val kafka = EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = 0, zooKeeperPort = 0))

  @AfterAll
  def stopBroker(): Unit = kafka.stop(true)

  /**
   * The configured key becomes the record key, as both send tests assert.
   */
  private def kafkaConfig(topic: String, key: String): Config = ConfigFactory.parseString(
    s"""type = "Kafka", topic = "$topic", key = "$key", bootstrapServers = "127.0.0.1:${kafka.config.kafkaPort}"""")

  /**
   * The key and the Avro-decoded value of the first record on the topic.
   */
  private def consume(topic: String, schema: Schema): (String, GenericRecord) = {
    // Keys are read as strings and values as raw bytes, which are then decoded as plain binary
    // Avro.
    val (key, value) = EmbeddedKafka.consumeFirstKeyedMessageFrom[String, Array[Byte]](topic, timeout = 60.seconds)(
      kafka.config, new StringDeserializer, new ByteArrayDeserializer)
    (key, new GenericDatumReader[GenericRecord](schema).read(null, DecoderFactory.get.binaryDecoder(value, null)))
  }

  @Test
  def batchMetricsAreSentAsAvro(): Unit = {
    val config = kafkaConfig("batch-metrics", "job-1")
    val listener = new DefaultListener()
    listener.setApplicationId("run-1")
    listener.result.recordsRead = 5
    // exitCode and entity from BusinessInformation land in the same record as the listener's runId
    // and recordsRead.
    MetricOutput(config).save(Seq(listener), BusinessInformation(exitCode = 3, entity = "sales"))

    val (key, record) = consume("batch-metrics", new KafkaRecordSchema(config).schema)
    assertEquals("job-1", key)
    assertEquals("run-1", record.get("runId").toString)
    assertEquals(5L, record.get("recordsRead"))
    assertEquals(3, record.get("exitCode"))
    assertEquals("sales", record.get("entity").toString)
  }

  @Test
  def streamingMetricsAreSentAsAvroForEachCompletedBatch(): Unit = {
    val listener = new DefaultStreamingListener(BusinessInformation(entity = "stream"),
      Seq(kafkaConfig("streaming-metrics", "stream-1")))
    // One completed batch at 1000 with 7 records, ending at 1050, so its total delay is 50 ms.
    listener.onBatchCompleted(StreamingListenerBatchCompleted(StreamingEvents.batch(1000, 7, Some(1010), Some(1050))))

    val (key, record) = consume("streaming-metrics", DefaultStreamingListenerModel.schema)
    assertEquals("stream-1", key)
    val batches = record.get("batches").asInstanceOf[GenericRecord]
    assertEquals(1L, batches.get("completed"))
    assertEquals(50L, batches.get("last_batch").asInstanceOf[GenericRecord].get("total_delay_ms"))
    assertEquals(7L, record.get("records").asInstanceOf[GenericRecord].get("processed"))
    assertEquals("stream", record.get("entity").toString)
  }

  @Test
  def incompleteEntriesAreRefused(): Unit = {
    // Both outputs fail at construction when a required Kafka key is absent.
    assertThrows(classOf[IllegalArgumentException],
      () => MetricOutput(kafkaConfig("t", "k").withoutPath("topic")))
    assertThrows(classOf[IllegalArgumentException],
      () => StreamingMetricOutput(kafkaConfig("t", "k").withoutPath("bootstrapServers")))
  }
}

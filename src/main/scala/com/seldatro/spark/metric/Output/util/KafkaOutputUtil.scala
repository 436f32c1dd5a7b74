/*
 * Mixin helpers that encode an Avro GenericRecord as raw binary bytes and publish them to Kafka
 * under a String key. sendRecordToKafka chains the steps: it serializes the record with the given
 * schema, builds a new producer for the bootstrap servers and returns the asynchronous send
 * Future.
 */
package com.seldatro.spark.metric.Output.util

import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.concurrent.Future

import com.typesafe.scalalogging.LazyLogging
import org.apache.avro.Schema
import org.apache.avro.generic.{ GenericDatumWriter, GenericRecord }
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.clients.producer.{ KafkaProducer, ProducerRecord, RecordMetadata }

trait KafkaOutputUtil extends LazyLogging {

  protected def getRecordToArray(record: GenericRecord, schema: Schema): Array[Byte] = {
    val outputStream: ByteArrayOutputStream = new ByteArrayOutputStream()
    // Writes plain Avro binary with no schema or container header, so consumers must decode with
    // the same schema.
    val encoder = EncoderFactory.get().directBinaryEncoder(outputStream, null)
    val datumWriter = new GenericDatumWriter[GenericRecord](schema)
    datumWriter.write(record, encoder)
    encoder.flush()
    outputStream.toByteArray
  }

  protected def getProducer(bootstrapServers: String): KafkaProducer[String, Array[Byte]] = {
    logger.debug("Metrics: Retrieve producer from ip: {}", bootstrapServers)
    val props = new Properties()
    props.put("bootstrap.servers", bootstrapServers)
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer")
    // With acks=0 the producer waits for no broker acknowledgement, so the returned Future does
    // not confirm delivery.
    props.put("acks", "0")
    new KafkaProducer[String, Array[Byte]](props)
  }

  protected def sendRecordToKafka(record: GenericRecord,
    schema: Schema,
    topic: String,
    key: String,
    bootstrapServers: String): Future[RecordMetadata] = {
    val recordInBytes: Array[Byte] = getRecordToArray(record, schema)
    val producerRecord: ProducerRecord[String, Array[Byte]] = new ProducerRecord(topic, key, recordInBytes)
    val producer: KafkaProducer[String, Array[Byte]] = getProducer(bootstrapServers)
    producer.send(producerRecord)
  }
}

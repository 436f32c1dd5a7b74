/*
 * Turns HOCON text into a Config, turns a Config or JSON text into a Jackson tree, and builds a
 * JsonSchema from schema text with the default factory.
 */
package com.seldatro.spark.config.validator

import com.fasterxml.jackson.databind.JsonNode
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.main.{JsonSchema, JsonSchemaFactory}
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}

object Converter {

  def asConfig(content: String): Config = ConfigFactory.parseString(content)

  def asJson(config: Config): JsonNode = {
    // Concise rendering gives plain JSON without comments or formatting, which JsonLoader can
    // parse.
    val json = config.root().render(ConfigRenderOptions.concise())
    // The rendered text is parsed again by the string overload to give the JsonNode.
    asJson(json)
  }

  def asJson(content: String): JsonNode = JsonLoader.fromString(content)

  def asSchema(content: String): JsonSchema = {
    val jsonNode = asJson(content)
    // Each call creates a new default factory.
    val factory = JsonSchemaFactory.byDefault()
    factory.getJsonSchema(jsonNode)
  }

}

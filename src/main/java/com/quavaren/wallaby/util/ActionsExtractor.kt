/*
 * Reads the app's manifest meta-data when constructed to find an XML resource id. It then walks
 * that XML with a pull parser and collects the names of entities inside the entity-set whose
 * entitySetId is featureParamEntitySet. The result is fixed in actions, and parse errors are
 * logged while keeping whatever was gathered.
 */
package com.quavaren.wallaby.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Extracts the list of actions from the actions XML resource declared in the app's meta-data.
 */
class ActionsExtractor(context: Context) {

    /**
     * Set once in init and never changed afterwards; it is empty when no resource is declared.
     */
    val actions: List<String>

    init {
        val info = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // 0 when the key or all meta-data is absent, which means no actions resource.
        val actionsXml = info.metaData?.getInt("com.google.android.actions") ?: 0
        actions = if (actionsXml != 0) {
            // use closes the resource parser after extraction, even if extractActions throws.
            context.resources.getXml(actionsXml).use { extractActions(it) }
        } else {
            emptyList()
        }
    }

    private fun extractActions(parser: XmlPullParser): List<String> {
        var eventType = parser.eventType
        val actions = mutableListOf<String>()
        val entitySetName = "entity-set"
        val entityName = "entity"
        val entitySetIdName = "entitySetId"
        val nameName = "name"
        val phraseSetEntitySetValue = "featureParamEntitySet"
        try {
            var inPhraseSet = false
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when {
                        // Only an entity-set whose entitySetId equals featureParamEntitySet starts
                        // collection, so entity tags before it are ignored.
                        parser.name == entitySetName && parser.getAttributeValue(
                            null,
                            entitySetIdName
                        ) == phraseSetEntitySetValue -> {
                            inPhraseSet = true
                        }
                        inPhraseSet && parser.name == entityName -> {
                            val attributeValue = parser.getAttributeValue(
                                null,
                                nameName
                            )
                            // Entities without a name attribute are skipped, and duplicate names
                            // are all kept.
                            if (attributeValue != null) {
                                actions += attributeValue
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The first entity-set end tag after collection starts stops parsing, so
                    // entities later in the file are never read.
                    if (inPhraseSet && parser.name == entitySetName) {
                        break
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            Log.d("ActionsExtractor", "Exception while parsing actions", e)
        } catch (e: IOException) {
            Log.d("ActionsExtractor", "Exception while parsing actions", e)
        }
        // After an error this holds the entities read before the exception.
        return actions
    }

    companion object
}

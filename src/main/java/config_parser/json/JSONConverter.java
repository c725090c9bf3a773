/*
 * Converts between ValueDescription collections and a Gson tree shaped as config, an array of
 * objects each holding a key and a subvalues array of type, value and index. The writing path
 * builds one object per description and one per sub-value; the reading path turns the same layout
 * back into a map keyed by entry key. Reading also accepts that config object nested under a
 * result field.
 */
package config_parser.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JSONConverter {

    public static JsonObject createFullJSON(Collection<ValueDescription> descriptions){
        JsonObject mainJSON = new JsonObject();
        mainJSON.add("config", allDescriptionToJSONArray(descriptions.toArray(new ValueDescription[0]) ));
        return mainJSON;
    }

    public static JsonArray createFullJSONWithoutConfig(Collection<ValueDescription> descriptions){
        return allDescriptionToJSONArray(descriptions.toArray(new ValueDescription[0]) );
    }

    public static JsonArray allDescriptionToJSONArray(ValueDescription[] descriptions){
        JsonArray array = new JsonArray();
        // Array order follows the iteration order of the collection passed in.
        Arrays.stream(descriptions).forEach( it -> array.add(descriptionToJSONObject(it)));

        return array;
    }

    public static JsonObject subValueToJSONObject(int index, SubValue subValue){
        JsonObject subValueJsonObject = new JsonObject();

        // Type is written by enum constant name so that FieldType.valueOf can restore it when
        // reading.
        subValueJsonObject.addProperty("type", subValue.getFieldType().name());
        // The value written comes from removeEndSpace, not getValue.
        subValueJsonObject.addProperty("value", subValue.removeEndSpace());
        subValueJsonObject.addProperty("index", index);

        return subValueJsonObject;
    }

    public static JsonObject descriptionToJSONObject(ValueDescription valueDescriptor){
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("key", new JsonPrimitive(valueDescriptor.getKey()));
        JsonArray subvaluesArray = new JsonArray();
        valueDescriptor.getSubValues().forEach( (key, value) -> {
            subvaluesArray.add(subValueToJSONObject(key, value));
        } );

        jsonObject.add("subvalues", subvaluesArray);

        return  jsonObject;
    }

    public static Map<String, ValueDescription> convertJSONToMap(JsonObject jsonObject){
        HashMap<String, ValueDescription> parsedValues = new HashMap<>();
        JsonObject resultJsonObject;
        // When config is absent but result is present, result is unwrapped and parsed recursively;
        // result must be a JSON object or getAsJsonObject throws.
        if(!jsonObject.has("config") && jsonObject.has("result") ){
            resultJsonObject = jsonObject.get("result").getAsJsonObject();
            return convertJSONToMap( resultJsonObject );
        }

        if(jsonObject.has("config")){
            JsonElement jsonElement = jsonObject.get("config");

            // A config that is not an array produces an empty map rather than an error.
            if(jsonElement.isJsonArray()){
                JsonArray jsonArray = jsonElement.getAsJsonArray();

                for (int i=0; i<jsonArray.size(); i++){
                    JsonObject keyElement = jsonArray.get(i).getAsJsonObject();

                    // Entries without a key are skipped, and a repeated key keeps its last
                    // occurrence because put replaces the earlier one.
                    if(keyElement.has("key") ){
                        String key = keyElement.get("key").getAsString();
                        ValueDescription valueDescription = new ValueDescription(key);

                        if(keyElement.has("subvalues")){
                            JsonArray subValuesArray = keyElement.get("subvalues").getAsJsonArray();

                            for (int j=0; j<subValuesArray.size(); j++){
                                JsonObject subValueObject = subValuesArray.get(j).getAsJsonObject();
                                // Each sub-value needs type, index and value; a missing field
                                // makes get return null and the getAs call fail, and an unknown
                                // type name makes valueOf throw IllegalArgumentException.
                                String type = subValueObject.get("type").getAsString();
                                int index = subValueObject.get("index").getAsInt();
                                String value = subValueObject.get("value").getAsString();
                                FieldType fieldType = FieldType.valueOf(type);
                                SubValue subValue = new SubValue(value, fieldType);
                                // Stored at its explicit index, so gaps and the numbering from the
                                // JSON are kept.
                                valueDescription.addSubValue(index, subValue);
                            }
                        }

                        parsedValues.put(key, valueDescription);
                    }
                }
            }

        }

        return parsedValues;
    }

    public static Map<String, ValueDescription> convertJSONToMap(String configText){
        JsonParser jsonParser = new JsonParser();
        // The text must be a JSON object at top level; otherwise getAsJsonObject throws
        // IllegalStateException.
        JsonObject jsonObject = jsonParser.parse(configText).getAsJsonObject();
        return convertJSONToMap(jsonObject);
    }
}

/*
 * Gson adapter that maps CommandType constants to and from their command strings. Reading scans
 * the enum for a matching string, and writing emits that string as a JSON primitive, so both
 * directions use the same getCommandString value.
 */
package br.com.zalleto.webextension.model;

import br.com.zalleto.signature.utils.enums.CommandType;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CommandTypeSerializer implements JsonDeserializer<CommandType>, JsonSerializer<CommandType> {
    
    
    @Override
    public CommandType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Linear scan over every constant; if two constants share a command string, the one
        // declared first wins.
        for (CommandType commandType : CommandType.values()) {
            if (commandType.getCommandString().equals(jsonElement.getAsString())) {
                return commandType;
            }
        }
        // unknown command strings map to null
        return null;
    }

    @Override
    public JsonElement serialize(CommandType commandType, Type type, JsonSerializationContext jsonSerializationContext) {
        // The command string, not the enum name, becomes the JSON value.
        return new JsonPrimitive(commandType.getCommandString());
    } 
    
}

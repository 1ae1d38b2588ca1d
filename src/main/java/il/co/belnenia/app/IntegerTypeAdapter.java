package il.co.belnenia.app;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Reads an integer flag that the feed sends as a number or as a numeric string. */
public final class IntegerTypeAdapter extends TypeAdapter<Integer> {

    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        out.value(value);
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
        // nextInt also takes a quoted number such as "1"; a JSON null throws instead of giving
        // null.
        return in.nextInt();
    }
}

/*
 * Stand-in for the Bmob backend SDK's query: findObjects sends the table name (the listener's
 * type), the equality filters and the order to the backend over HTTP through OkHttpUtils, and
 * fills objects of that type from the rows that come back.
 */
package cn.bmob.v3;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class BmobQuery<T> {

    private final JSONObject where = new JSONObject();
    private String order = "";

    public void order(String order) {
        this.order = order;
    }

    public void addWhereEqualTo(String key, Object value) {
        try {
            where.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void findObjects(final FindListener<T> listener) {
        final Class<?> type = (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        OkHttpUtils.get().url("https://api.bmob.cn/1/classes/" + type.getSimpleName())
                .addParams("where", where.toString()).addParams("order", order)
                .addHeader("X-Bmob-Application-Id", String.valueOf(Bmob.applicationId))
                .build().execute(new Callback<List<T>>() {
            @Override
            public List<T> parseNetworkResponse(Response response, int id) throws Exception {
                JSONArray rows = new JSONObject(response.body().string()).getJSONArray("results");
                List<T> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(fill(type, rows.getJSONObject(i)));
                }
                return list;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                listener.done(null, new BmobException(e));
            }

            @Override
            public void onResponse(List<T> response, int id) {
                listener.done(response, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T fill(Class<?> type, JSONObject row) throws Exception {
        Object object = type.newInstance();
        // Only fields declared on the row type itself are set here, so inherited BmobObject fields
        // such as objectId stay unset, unlike the SDK, which also fills those; and any field that
        // is not int, boolean or BmobFile is read with getString, so a long or double field gets
        // no numeric mapping in this stub.
        for (Field field : type.getDeclaredFields()) {
            if (!row.has(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            if (field.getType() == int.class) {
                field.setInt(object, row.getInt(field.getName()));
            } else if (field.getType() == boolean.class) {
                field.setBoolean(object, row.getBoolean(field.getName()));
            } else if (field.getType() == BmobFile.class) {
                JSONObject file = row.getJSONObject(field.getName());
                field.set(object, new BmobFile(file.getString("filename"), file.getString("url")));
            } else {
                field.set(object, row.getString(field.getName()));
            }
        }
        return (T) object;
    }
}

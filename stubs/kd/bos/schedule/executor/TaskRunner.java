// Stand-in for the host platform's scheduler (kd.bos); runs one task over a data file, for running this plug-in outside its host.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Does the scheduler's part: {@code TaskRunner dataFile taskClassName [paramsJsonFile]} loads the
 * data file into the store, runs the task as the data file's first bos_user (else user 1), waits for
 * the work it started and prints the store as JSON on stdout. Logs go to stderr. Exits 0, or 1
 * with the stack trace when anything fails.
 */
public class TaskRunner {

    public static void main(String[] args) {
        try {
            if (args.length < 2) {
                throw new IllegalArgumentException("usage: TaskRunner dataFile taskClassName [paramsJsonFile]");
            }
            DataStore.loadFile(args[0]);
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[0]);
            RequestContext.get().setCurrUserId(user == null ? 1L : user.getLong("id"));
            AbstractTask task = (AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance();
            Map<String, Object> params = new HashMap<>();
            if (args.length > 2) {
                params.putAll(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)));
            }
            task.execute(RequestContext.get(), params);
            ThreadPools.awaitQuiet();
            System.out.println(DataStore.toJson());
            System.out.flush();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}

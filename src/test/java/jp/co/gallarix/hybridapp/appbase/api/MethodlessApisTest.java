/*
 * Calls get on each API that has no methods, plus an unknown name, with null, object and array
 * arguments, and expects error code 4 on the error function every time. Afterwards the cached
 * executor is the spec's executorClass when ApiManager.specs knows the name, and DisabledApi
 * otherwise.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MethodlessApisTest {

    @Test
    public void theEightApisWithoutMethodsAnswerError4LikeAnUnknownApi() throws Exception {
        Page page = Page.open();
        String[] apis = {"application", "console", "contents", "device", "event", "platform", "preferences", "utilities", "nosuchapi"};
        for (String api : apis) {
            for (String args : new String[] {null, "{\"a\":1}", "[1]"}) {
                // The callback name includes args, so each of the three calls records a distinct
                // script.
                String script = page.call(api, api + "1", "get", "cb" + args, args);
                assertTrue(api + " " + script, script.contains("'errorFn'") && script.contains("{\"code\":4,\"message\":null}"));
            }
            ApiClassSpec spec = ApiManager.specs.get(api);
            assertEquals(spec != null ? spec.executorClass : DisabledApi.class, ApiManager.getInstance().getCachedExecutor(Page.KEY, api + "1").getClass());
        }
    }
}

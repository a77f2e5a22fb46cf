// Stand-in for the host platform's scheduled task base (kd.bos); progress is logged, for running this plug-in outside its host.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A task the scheduler runs. Progress and custom data reported back are written to the log.
 */
public abstract class AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractTask.class);

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    protected void feedbackProgress(int percent) {
        logger.info("{} progress: {}%", getClass().getSimpleName(), percent);
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        logger.info("{} custom data: {}", getClass().getSimpleName(), data);
    }
}

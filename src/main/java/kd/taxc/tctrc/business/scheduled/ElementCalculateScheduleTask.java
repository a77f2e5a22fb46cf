/*
 * Scheduled job that reads element codes, organization ids and a date range from the job
 * parameters and hands them to ElementCalculateService in one call. It reports progress 1 before
 * the call and 99 after it through the platform feedback hook.
 */
package kd.taxc.tctrc.business.scheduled;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tctrc.business.calculate.element.ElementCalculateService;
import kd.taxc.tctrc.common.util.DateUtils;

public class ElementCalculateScheduleTask extends AbstractTask {

    private int progress = 0;
    public int getProgress() {
        return progress;
    }
    /**
     * Progress only moves forward and is capped at 100: from 50, a call with 30 leaves 50, and a
     * call with 150 stores 150 and then clamps it to 100.
     */
    public void setProgress(int progress) {
        if (this.progress < progress) {
            this.progress = progress;
        }
        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }
    public int getAndSetProgress(int progress) {
        setProgress(progress);
        return getProgress();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<String> elementCodes = (List<String>) map.get("element");
        List<String> runOrgIdList = (List<String>) map.get("org");
        // A missing startDate or endDate entry makes toString throw NullPointerException before
        // any progress is reported.
        Date startDate = DateUtils.stringToDate(map.get("startDate").toString());
        Date endDate = DateUtils.stringToDate(map.get("endDate").toString());
        feedbackProgress(getAndSetProgress(1));
        ElementCalculateService calculateService = new ElementCalculateService();
        calculateService.calculateElementResult(elementCodes, runOrgIdList, startDate, endDate);
        feedbackProgress(getAndSetProgress(99));
    }

    @Override
    protected void feedbackProgress(final int percent) {
        super.feedbackProgress(percent);
    }

    @Override
    protected void feedbackCustomdata(final Map<String, Object> data) {
        super.feedbackCustomdata(data);
    }

}

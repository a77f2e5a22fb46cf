/*
 * Finds, for each element, the other elements it depends on. getValue turns the element list into
 * maps of up to 500 entries keyed by the element's "number", each holding an empty list. executor
 * fills every list in one map with the dependencies that ElementCalculateService reports, looking
 * each element up in elementCodeKeyMap. The maps are filled in place, so elementCodeKeyMap must be
 * keyed by the same "number" values.
 */
package kd.taxc.tctrc.business.calculate.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.business.calculate.element.ElementCalculateService;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.task.Task;

public class ElementExpressionParseTask extends Task<Map<String, List<ElementDependencyElementDo>>> {


    private List<DynamicObject> toParseElements;

    private Map<String, DynamicObject> elementCodeKeyMap;

    private ElementCalculateService elementCalculateService;

    public ElementExpressionParseTask(List<DynamicObject> toParseElements,
                                      Map<String, DynamicObject> elementCodeKeyMap, ElementCalculateService elementCalculateService) {
        this.toParseElements = toParseElements;
        this.elementCodeKeyMap = elementCodeKeyMap;
        this.elementCalculateService = elementCalculateService;
    }

    public List<Map<String, List<ElementDependencyElementDo>>> getValue() {
        // The capacity is only a sizing hint: 1200 elements give 1200/500+1 = 3 slots.
        List<Map<String, List<ElementDependencyElementDo>>> result = new ArrayList<>(toParseElements.size() / 500 + 1);

        Map<String, List<ElementDependencyElementDo>> map = null;
        for (int i = 0; i < toParseElements.size(); i++) {
            // A finished map is added when the index reaches the next multiple of 500, just before
            // a fresh map is started. For 1200 elements, maps are closed at i=500 and i=1000, and
            // the last map (elements 1000 to 1199) is added by the final-index check at i=1199. A
            // number repeated within one 500-element chunk keeps a single entry, and an empty list
            // gives an empty result.
            boolean isPartition = i % 500 == 0 && i != 0 && map != null;
            if (isPartition) {
                result.add(map);
            }
            if (i % 500 == 0) {
                map = new HashMap<>(500);
            }
            if (map != null) {
                map.put(toParseElements.get(i).getString("number"), new ArrayList<>(16));
            }
            if (i == toParseElements.size() - 1 && map != null) {
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public Map<String, List<ElementDependencyElementDo>> executor(Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap) {
        for (Map.Entry<String, List<ElementDependencyElementDo>> entry : elementDependencyElementMap.entrySet()) {
            DynamicObject element = elementCodeKeyMap.get(entry.getKey());
            // A key with no entry in elementCodeKeyMap yields a null element, which is passed on
            // to the service as is.
            entry.getValue().addAll(elementCalculateService.doGetElementDependencyElement(element, elementCodeKeyMap));
        }
        return elementDependencyElementMap;
    }
}

/*
 * Picks a zone name at random, with each name's chance proportional to its weight; nothing rotates
 * between calls. The constructor lays each map entry out as a half-open interval on 0..total.
 * getServerAsPerAlgo draws a number below the total and returns the name whose interval holds it.
 * The list and total are built once at construction.
 */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.RouteAlgorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class WeightedRoundRobin implements RouteAlgorithm {

    private Random random = new Random();

    private volatile int weightTotal;    
    
    private AtomicReference<List<WeightedModel>> weightedModelListRef = new AtomicReference<List<WeightedModel>>(new ArrayList<WeightedModel>());
    
    public WeightedRoundRobin(Map<String, Integer> zoneInfoMaps) {
        init(zoneInfoMaps);
    }
    
    /**
     * With weights a=3 and b=1 in map iteration order, a covers [0,3), b covers [3,4) and the
     * total is 4; a zero weight gives an empty interval that is never chosen.
     */
    private void init(Map<String, Integer> zones) {
        int base = 0;
        int tempWeightTotal = 0;
        List<WeightedModel> tempWeightedModelList = new ArrayList<WeightedModel>();
        for (Map.Entry<String, Integer> entry : zones.entrySet()) {
            tempWeightTotal += entry.getValue();
            WeightedModel model = new WeightedModel(base, entry.getKey(), entry.getValue());
            tempWeightedModelList.add(model);
            base = model.high;
        }
        this.weightTotal = tempWeightTotal;
        List<WeightedModel> cur = weightedModelListRef.get();
        weightedModelListRef.compareAndSet(cur, tempWeightedModelList);
    }

    @Override
    public String getServerAsPerAlgo() {
        // nextInt needs a positive bound, so an empty map or all-zero weights returns null instead
        // of drawing.
        if (this.weightTotal > 0) {
            int seed = random.nextInt(this.weightTotal);
            for (WeightedModel weightedModel : weightedModelListRef.get()) {
                if (weightedModel.accept(seed)) {
                    return weightedModel.info;
                }
            }
        }
        return null;
    }

    @Override
    public String getServerAsPerAlgo(int uid) {
        return this.getServerAsPerAlgo();
    }
    
    private static class WeightedModel {
        public int    low;
        public int    high;
        public String info;

        public WeightedModel(int base, String zoneinfo, int weight) {
            this.low = base;
            this.high = low + weight;
            this.info = zoneinfo;
        }

        /**
         * Lower bound inclusive and upper exclusive, so adjacent intervals never both accept one
         * seed.
         */
        public boolean accept(int random) {
            if (random < low || random >= high) {
                return false;
            }
            return true;
        }
    }


}

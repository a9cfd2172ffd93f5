/*
 * Describes one router destination: a weight used by RouterSelector for the random draw, a list of
 * conditions that a provider's attributes must all meet, and an action string, with equality and
 * hashing over all three fields.
 */
package com.alipay.sofa.rpc.servcegovern.router.model;

import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.google.common.base.Objects;

import java.util.List;

/**
 * 路由目标
 *
 */
public class Destination {

    // 权重
    private int weight;

    // 行为
    private String action;

    // 条件
    private List<BaseCondition> destination;

    /**
     * Compared with the other destinations' weights: when they are all equal, or sum to zero or
     * less, the draw is uniform; otherwise the chance of a pick is proportional to the weight.
     */
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<BaseCondition> getDestination() {
        return destination;
    }

    public void setDestination(List<BaseCondition> destination) {
        this.destination = destination;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        Destination that = (Destination) o;

        if (weight != that.weight) {return false;}
        if (!Objects.equal(action, that.action)) {return false;}
        return Objects.equal(destination, that.destination);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(weight, action, destination);
    }

    @Override
    public String toString() {
        return "Destination{" +
                "weight=" + weight +
                ", action='" + action + '\'' +
                ", destination=" + destination +
                '}';
    }
}

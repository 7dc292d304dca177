/*
 * One sample for motion liveness: an ALIVE_DETECT_TYPE_ENUM code paired with the value read for it
 * from a face.
 */
package liveness;

public class ActionTypeRecord {
    /**
     * The check methods compare this with int constants and read the value as a float, which
     * unboxes both, so neither may be null.
     */
    public Integer actionType;
    public Float actionValue;

    public ActionTypeRecord(Integer actionType, Float actionValue) {
        this.actionType = actionType;
        this.actionValue = actionValue;
    }


    public Integer getActionType() {
        return actionType;
    }


    public Float getActionValue() {
        return actionValue;
    }


    @Override
    public String toString() {
        return "ActionTypeRecord{" +
                "actionType=" + actionType +
                ", actionValue=" + actionValue +
                '}';
    }
}

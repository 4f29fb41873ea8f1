package kd.bos.entity.validate;

/**
 * Stand-in for the host platform's bill statuses: saved, submitted, audited.
 */
public enum BillStatus {
    A, B, C
}

package com.belrazo.mepwl.login

import app.model2.Group2

/**
 * @class ReverseAccountComparator
 *
 * the comparator follow the org/domain integration sequence
 *
 */
class ReverseAccountComparator : Comparator<Group2> {

    /**
     * Reverse compare the two account's 'get(orgDomainIntegrationSequence)'
     *
     * @param o1 To be compare group 1
     * @param o2 To be compare group 2
     * @return negative, zero or positive as o2's sequence is less than, equal to or greater than o1's
     */
    override fun compare(o1: Group2, o2: Group2): Int {
        // The arguments are swapped, so sorting puts higher sequences first. Since compareValues
        // ranks null lowest, null sequences sort last.
        return compareValues(o2.orgDomainIntegrationSequence, o1.orgDomainIntegrationSequence)
    }
}

package com.belvodex.istf.utils.teststorage.models.auxiliary;

import com.belvodex.istf.utils.teststorage.models.Run;

/**
 * A run as a run listing of the test storage gives it.
 */
public class ExtendedRunInfo extends Run {
}

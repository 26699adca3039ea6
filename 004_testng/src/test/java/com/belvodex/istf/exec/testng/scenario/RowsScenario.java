package com.belvodex.istf.exec.testng.scenario;

import com.belvodex.istf.exec.testng.coordinator.TestNgCoordinator;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * An unnamed data-provider method, found by its name, in a second suite file.
 */
public class RowsScenario {

    @DataProvider
    public Object[][] rows() {
        return new Object[][] {{1}, {2}};
    }

    @Test(dataProvider = "rows")
    public void row(int row) {
        assertNotNull(TestNgCoordinator.get().getContext());
    }
}

package com.galvarex.analytics.data_decomposition;

public class LinearFitDataType {
}

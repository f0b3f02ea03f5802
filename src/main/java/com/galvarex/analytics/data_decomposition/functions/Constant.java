package com.galvarex.analytics.data_decomposition.functions;

public class Constant {
}

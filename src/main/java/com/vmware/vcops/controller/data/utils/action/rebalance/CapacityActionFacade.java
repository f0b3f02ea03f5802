package com.vmware.vcops.controller.data.utils.action.rebalance;

public class CapacityActionFacade {
}

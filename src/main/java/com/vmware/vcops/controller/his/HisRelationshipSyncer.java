package com.vmware.vcops.controller.his;

public class HisRelationshipSyncer {
}

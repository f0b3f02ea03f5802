package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * The id of a stored object: its UUID, with its internal integer id where it has one. Two ids
 * are equal when their UUIDs are (when both lack one, when their internal ids are).
 */
public class XDBDocumentID implements Serializable {
   private static final long serialVersionUID = 1L;

   private final ObjectType type;
   private final String uuid;
   private final Integer internalId;

   public XDBDocumentID(ObjectType type, String uuid, Integer internalId) {
      this.type = type;
      this.uuid = uuid;
      this.internalId = internalId;
   }

   public XDBDocumentID(XDBDocumentID source) {
      this(source.type, source.uuid, source.internalId);
   }

   public String getUUID() {
      return uuid;
   }

   public Integer getInternalId() {
      return internalId;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof XDBDocumentID)) {
         return false;
      }
      XDBDocumentID other = (XDBDocumentID) obj;
      if (uuid != null || other.uuid != null) {
         return uuid != null && uuid.equals(other.uuid);
      }
      return internalId == null ? other.internalId == null : internalId.equals(other.internalId);
   }

   @Override
   public int hashCode() {
      return uuid != null ? uuid.hashCode() : (internalId != null ? internalId.hashCode() : 0);
   }

   @Override
   public String toString() {
      return (type != null ? type + ":" : "") + uuid + (internalId != null ? "(" + internalId + ")" : "");
   }
}

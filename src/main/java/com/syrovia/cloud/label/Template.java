/*
 * Declares the JSON-mapped records the cloud label API exchanges for templates: versioned template
 * lists, single template details, uploads with content, delete answers, and favourite-template
 * requests and results. TemplateInfo is the shared base. Its compareTo holds the only logic here,
 * splitting differences into a changed flag and a dirty flag that it passes to union.
 */
package com.syrovia.cloud.label;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;

import java.util.List;

/**
 * 模板信息相关定义
 * 
 */
public interface Template {
	static class TemplateInfos extends ApiResult.VersionItems<TemplateInfo> {

	}

	static class TemplateInfo extends Base.CBase {
		@JSONField public String templateID;			// 标签模板ID
		@JSONField public String templateName;			// 标签模板名
		@JSONField public String internationalName;
		@JSONField public String templateNameF;
		@JSONField public String templateVersion;
		@JSONField public String templateVersionL;
		@JSONField public int templateState;
		@JSONField public int templateFlag;
		@JSONField public int userTemplateFlag;

		@Override
		public Base.CResult compareTo(Base.CBase obj) {
			if (obj instanceof TemplateInfo) {
				TemplateInfo template = (TemplateInfo) obj;
				// TextUtils.equals counts two null strings as equal, so a name missing on both
				// sides is not a change.
				boolean bChanged = templateFlag != template.templateFlag || templateState != template.templateState ||
						!TextUtils.equals(templateID, template.templateID) ||
						!TextUtils.equals(templateName, template.templateName) ||
						!TextUtils.equals(internationalName, template.internationalName);
				boolean bDirty = !TextUtils.equals(templateVersion, template.templateVersion);
				return union(bChanged, bDirty);
			}
			// Any other type, including null, is reported as BothChanged.
			return Base.CResult.BothChanged;
		}
	}

	static class UploadTemplateInfo extends TemplateInfo {
		@JSONField public String userIDs;
		@JSONField public String templateContent;
	}

	static class TemplateResult extends TemplateInfo {
		@JSONField public String templateContent;
	}
	
	/**
	 * The answer to a template delete; it carries no fields that the client reads.
	 */
	static class DeleteTemplateInfo extends Base {
	}

	static class FavorTemplateRequest extends Base {
		@JSONField public String modelName;
		@JSONField public String setFavorTemplates;
		@JSONField public String defaultTmplID;
		@JSONField public String delFavorTemplates;//删除的
		@JSONField public String addFavorTemplates;
	}

	
	static class FavorTemplateResult extends Base {
		@JSONField public String defaultTmplID;
		@JSONField public String defaultTmplVersion;
	
		@JSONField public  String printerModel;
		@JSONField public String factoryName;
		@JSONField public List<TemplateInfo> favorTemplates;
		@JSONField public String infoVersion;
	}
}

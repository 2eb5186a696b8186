/*
 * Lists the serialized element kinds. Each constant builds a blank element of its kind through
 * newElement. SerializeUtil.deserialize looks up the constant by the name stored in the JSON,
 * checks that the new element reports the same constant, then lets the element read its fields.
 * Because lookup goes by constant name, renaming a constant stops JSON that carries the old name
 * from being read.
 */
package cn.melneria.search.common.query.elements;

/**
 * 用于标识被序列化的query元素类型
 */
public enum ElementSerializeType {

	BOOL {
		@Override
		public Element newElement() {
			return new Tree();
		}
	},// bool查询元素组合
	TEXT {
		@Override
		public Element newElement() {
			return new TextQuery();
		}
	},// 普通文本查询
	PHRASE {
		@Override
		public Element newElement() {
			return new Pharse();
		}
	},// 词语查询
	IN {
		@Override
		public Element newElement() {
			return new InQuery();
		}
	},// 字段多值查询
	RANGE {
		@Override
		public Element newElement() {
			return new Range();
		}
	},// 范围查询
	/**
	 * MATCH_ALL and MATCH_EMPTY build their elements through FieldQuery factories called with a
	 * null argument, instead of through constructors.
	 */
	MATCH_ALL {
		@Override
		public Element newElement() {
			return FieldQuery.newMatchFieldQ(null);
		}
	},// 全匹配查询
	MATCH_EMPTY {
		@Override
		public Element newElement() {
			return FieldQuery.newMatchEmptyFieldQ(null);
		}
	},// 字段为空匹配查询
	
	DJ_MAX {
		@Override
		public Element newElement() {
			return new DisjunctionMax();
		}
	},// DisjunctionMax查询
	
	SPANTEXT {
		@Override
		public Element newElement() {
			return new SpanText();
		}
	},
	SPANNEAR {
		@Override
		public Element newElement() {
			return new SpanNear();
		}
	},
	SPANFIRST {
		@Override
		public Element newElement() {
			return new SpanFirst();
		}
	},
	EXPAND {
		@Override
		public Element newElement() {
			return new ExpandQuery();
		}
	},
	WILD_CARD {
		@Override
		public Element newElement() {
			return new WildCard();
		}
	};

	public abstract Element newElement();

}

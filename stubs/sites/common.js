// Stand-in pages' helper (stubs/StandIn.java puts it in every page): el(tag, attributes, ...children)
// builds an element; children that are empty strings or undefined are left out.
function el(tag, attributes, ...children) {
	const element = document.createElement(tag);
	for (const [name, value] of Object.entries(attributes || {}))
		element.setAttribute(name, value);
	for (const child of children)
		if (child)
			element.append(child);
	return element;
}
const page = document.getElementById('page');
